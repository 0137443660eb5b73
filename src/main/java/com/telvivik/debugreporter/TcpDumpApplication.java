/*
 * Holds process-wide run flags for the tabs and keeps a binding to TcpDumpService for as long as
 * the application runs. The binding is made in onCreate, and again in getSystemService whenever no
 * proxy is held. The ServiceConnection stores the proxy and tells every registered OnBindListener
 * about connects and disconnects. Callers reach the proxy through
 * getSystemService("TcpDumpService"), which returns null until onServiceConnected has run.
 */
package com.telvivik.debugreporter;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;

import com.telvivik.config.ASEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TcpDumpApplication extends Application {
	public final static String TAB_TYPE = "TAB_TYPE";
	public final static String TAB_DEBUG = "TAB_DEBUG";
	public final static String TAB_PING = "TAB_PING";
	public final static String TAB_LOG = "TAB_LOG";
	public final static String TAB_DEBUG_MODE = "TAB_DEBUG_MODE";
	public static boolean mDebugModeRunning = false;
	public static boolean mDebugRepRunning = false;
	public static boolean mPingRunning = false;

	public static boolean mLogSystemLogRunning = false;
	public static boolean mLogSystemDebugRunning = false;

	public static HashMap<String, Integer> mMapIdsStrToInt = new HashMap<String, Integer>();
	public static interface OnBindListener {
		public void onConnected();
		public void onDisconnected();
	}
	private ITcpDumpService mService;
	private List<OnBindListener> mListeners = new ArrayList<OnBindListener>();
	private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
			for (OnBindListener l: mListeners) {
				l.onDisconnected();
			}
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The proxy is stored before listeners are told, so a listener that calls
			// getSystemService in onConnected gets a non-null service.
			mService = ITcpDumpService.Stub.asInterface(service);
			for (OnBindListener l: mListeners) {
				l.onConnected();
			}
		}
	};
	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent(this, TcpDumpService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
		unbindService(mConnection);
	}
	@Override
	public Object getSystemService(String name) {
		Object service = null;
		// This custom name lets TcpDumpService.getService reach the bound proxy through the
		// ordinary lookup; any other name goes to the platform.
		if ("TcpDumpService".equals(name)) {
			// Binding returns at once, so this lookup still yields null; the proxy arrives later
			// through onServiceConnected.
			if (mService == null) {
				bindService(new Intent(this, TcpDumpService.class), mConnection, Context.BIND_AUTO_CREATE);
			}
			service = mService;
		} else {
			service = super.getSystemService(name);
		}
		return service;
	}
	public boolean isMountUSB() { 
		// Being mounted is not enough: a read-only mount reports false.
		if (ASEnvironment.getUsbStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File storage = this.getUsbStorage();
			if (storage.canWrite()) {
				return true;
			}
		}
		return false;
	}
	public File getUsbStorage() {
		return ASEnvironment.getUsbStorageDirectory();
	}
	public boolean isMountExternalSDCard() { 
		if (ASEnvironment.getExternalSdcardStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File storage = this.getExternalSdcard();
			if (storage.canWrite()) {
				return true;
			}
		}
		return false;
	}
	public File getExternalSdcard() {
		return ASEnvironment.getExternalSdcardStorageDirectory();
	}
	
	public void addBindListener(OnBindListener l) {
		mListeners.add(l);
	}
	public void removeBindListener(OnBindListener l) {
		mListeners.remove(l);
	}

}
