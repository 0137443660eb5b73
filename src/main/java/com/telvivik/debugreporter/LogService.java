/*
 * Bound service that starts and stops log and debug commands through MonitorManager and reports
 * their progress. It adds itself as the monitor's listener in onBind and removes itself in
 * onUnbind, so events arrive only while a client is bound. Clients reach the instance through
 * LogLocalBinder.getService and may set a LogOnCallBack. onCommandEvent keeps command ids in the
 * shared TcpDumpApplication.mMapIdsStrToInt under "syslog" and "debug", shows or cancels an
 * ongoing notification, updates the shared running flags and forwards each event whose id matches
 * a stored one.
 */
package com.telvivik.debugreporter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.mt.monitor.MonitorManager;

public class LogService extends Service implements MonitorManager.MonitorEventListener {

	private static final String TAG = "LogService";
	private MonitorManager mMonitorManager;
	private NotificationManager mNotificationManager;
	private final Binder mLocalBinder = new LogLocalBinder();
	/**
	 * Optional; events are forwarded only while it is non-null.
	 */
	private LogOnCallBack mOnCallBack = null;
    private static final String LOG_TYPE_SYSTEM_LOG = "system log";
    private static final String LOG_TYPE_SYSTEM_DEBUG = "system debug";
    public static final int NOTIFY_SYSTEM_LOG_ID = 2;
    public static final int NOTIFY_SYSTEM_DEBUG_ID = 3;
    public static final int TYPE_LOG = 0;
    public static final int TYPE_DEBUG = 1;
	/**
	 * Set when the end event for a command is handled, and cleared once its map entry has been
	 * removed later in the same call.
	 */
	public boolean mSyslogEnded, mDebugEnded;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mMonitorManager = MonitorManager.getInstance();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	
	public void setOnCallBack(LogOnCallBack oncallback){
		mOnCallBack = oncallback;
	}

	@Override
	public IBinder onBind(Intent intent) {
		mMonitorManager.addMonitorEventListener(this);
		return mLocalBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		mMonitorManager.removeMonitorEventListener(this);
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void syslog(String filepath){
		mMonitorManager.syslog(filepath);
	}
	
	public void debug(String filepath){
		mMonitorManager.debug(filepath);
	}
	
	public void stopCommand(int id){
		mMonitorManager.stopCommand(id);
	}

	@Override
	public void onCommandEvent(int event, int id, String arg) {
		Integer debug_id;
		// For event 0, arg names the command, and its id is stored so that later events can be
		// matched to it.
		if (event == 0) {
			if ("syslog".equals(arg)) {
		        TcpDumpApplication.mMapIdsStrToInt.put(arg, id );
				showNotify(LOG_TYPE_SYSTEM_LOG);	// Show log service notification
				TcpDumpApplication.mLogSystemLogRunning = true; // Mark system log is running
			} else if ("debug".equals(arg)) {
		        TcpDumpApplication.mMapIdsStrToInt.put(arg, id );
				showNotify(LOG_TYPE_SYSTEM_DEBUG);	// Show debug service notification
				TcpDumpApplication.mLogSystemDebugRunning = true; // Mark system debug is running
			}
		} else if (event == 2) {
			// The Integer values are unboxed for the comparison with id, so equal ids match by
			// value.
			Integer syslog_id = TcpDumpApplication.mMapIdsStrToInt.get("syslog");
			debug_id = TcpDumpApplication.mMapIdsStrToInt.get("debug");
			if (syslog_id != null && syslog_id == id) {
				mSyslogEnded = true;
				dismissNotify(NOTIFY_SYSTEM_LOG_ID);
				TcpDumpApplication.mLogSystemLogRunning = false; // Mark system log is stopped
			} else if (debug_id != null && debug_id == id) {
				mDebugEnded = true;
				dismissNotify(NOTIFY_SYSTEM_DEBUG_ID);
				TcpDumpApplication.mLogSystemDebugRunning = false; // Mark system debug is stopped
			}
		}
		// This lookup runs after the put above and before the removal below, so both the first and
		// the final event of a command are forwarded. For example, event 2 with the id stored
		// under "syslog" cancels notification 2, is forwarded with TYPE_LOG, and only then is the
		// "syslog" entry removed.
		Integer syslog_id = TcpDumpApplication.mMapIdsStrToInt.get("syslog");
		debug_id = TcpDumpApplication.mMapIdsStrToInt.get("debug");
		// Events whose id matches neither stored id are not forwarded.
		if (syslog_id != null && syslog_id == id) {
			if (mOnCallBack != null) {
				mOnCallBack.callBackCommandEvent(event, id, arg, LogService.TYPE_LOG);
			}
		} else if (debug_id != null && debug_id == id) {
			if (mOnCallBack != null) {
				mOnCallBack.callBackCommandEvent(event, id, arg, LogService.TYPE_DEBUG);
			}
		}
		// Removing the entry after forwarding means a later event 0 for the same name stores a
		// fresh id.
		if (mSyslogEnded) {
			TcpDumpApplication.mMapIdsStrToInt.remove("syslog");
			mSyslogEnded = false;
		}
		if (mDebugEnded) {
			TcpDumpApplication.mMapIdsStrToInt.remove("debug");
			mDebugEnded = false;
		}
	}
	
    public void showNotify(String logType) {
        // An unrecognised logType leaves the id at -1 and the texts empty.
        int notifyId = -1;
        String notify_title = "";
        String notify_msg = "";

        PendingIntent pendingIntent;
        // Tapping the notification opens MainActivity with the TAB_LOG action, which its
        // onNewIntent turns into the log tab.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(TcpDumpApplication.TAB_LOG);
        pendingIntent = PendingIntent.getActivity(this, 1, intent, Intent.FILL_IN_CATEGORIES);
        
        if (LOG_TYPE_SYSTEM_LOG.equals(logType)) {
            notifyId = NOTIFY_SYSTEM_LOG_ID;
            notify_title = getString(R.string.notify_system_log_title);
            notify_msg = getString(R.string.notify_system_log_msg);
        } else if (LOG_TYPE_SYSTEM_DEBUG.equals(logType)) {
            notifyId = NOTIFY_SYSTEM_DEBUG_ID;
            notify_title = getString(R.string.notify_system_debug_title);
            notify_msg = getString(R.string.notify_system_debug_msg);
        }
        Notification notification = new Notification.Builder(this)
                .setContentTitle(notify_title)
                .setContentText(notify_msg)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notify_log)
                .setAutoCancel(false)
                .build();
        // FLAG_NO_CLEAR keeps the notification up until dismissNotify cancels it.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        mNotificationManager.notify(notifyId, notification);
    }
    
    public void dismissNotify (int notifyId) {
		mNotificationManager.cancel(notifyId);
    }

    /**
     * Gives in-process clients direct access to this service instance.
     */
    public class LogLocalBinder extends Binder {
		public LogService getService() {
			return LogService.this;
		}
	}

	public static interface LogOnCallBack{
		public void callBackCommandEvent(int event, int id, String arg, int type);
	}
}
