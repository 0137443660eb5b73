/*
 * Runs tcpdump as a child process on a worker thread and reports its life cycle to clients through
 * the ITcpDumpService binder. start creates a DumpThread, which launches and waits on the process,
 * and a DumpCheckThread, which watches for tcpdump's first rotated file. Both threads post
 * messages to mCallbackHandler, so state changes, client callbacks and notifications happen on the
 * thread that owns the handler. A stop request, the size watcher and the notification's stop
 * action all end a capture by interrupting the DumpThread, which destroys the process and reports
 * how the capture ended.
 */
package com.telvivik.debugreporter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TcpDumpService extends Service {
	static class ServiceStub extends ITcpDumpService.Stub {
		/**
		 * Each forwarding method below dereferences this directly, so calls rely on the service
		 * object still being reachable.
		 */
		WeakReference<TcpDumpService> mService;
		ServiceStub(TcpDumpService service) {
			mService = new WeakReference<TcpDumpService>(service);
		}
		@Override
		public void start() throws RemoteException {
			mService.get().start();
		}

		@Override
		public void stop() throws RemoteException {
			mService.get().stop();
		}

		@Override
		public void addCallbacks(ITcpDumpCallback callback)
				throws RemoteException {
			mService.get().addCallbacks(callback);
		}

		@Override
		public void removeCallbacks(ITcpDumpCallback callback)
				throws RemoteException {
			mService.get().removeCallbacks(callback);
		}

		@Override
		public void setCapturePath(String path) throws RemoteException {
			mService.get().setCapturePath(path);
		}

		@Override
		public String getCapturePath() throws RemoteException {
			return mService.get().getCapturePath();
		}
		
		@Override
		public void resetCapturePath() throws RemoteException {
			mService.get().resetCapturePath();
		}
		
		@Override
		public void resetDefaultCapturePath() throws RemoteException {
			mService.get().resetDefaultCapturePath();
		}
	}
	
	private List<ITcpDumpCallback> mCallbacks = new ArrayList<ITcpDumpCallback>();
	private ServiceStub mBinder = new ServiceStub(this);
	/**
	 * Becomes true only when MSG_CALLBACK_STARTED is handled and false on any stop or error
	 * message; it is written only on the handler's thread.
	 */
	private boolean mStarted;
	/**
	 * Shared with the DumpThread: the handler sets it before interrupting for the size limit, and
	 * the DumpThread clears it after handling that interrupt.
	 */
	private boolean mDumpEnough;
	private DumpThread mDumpThread;
	private DumpCheckThread mDumpCheckThread;
	private NotificationManager mNotificationManager;
	private StatusBarManager mStatusBarManager;
	private static final int NOTIFY_DEBUG_ID = 1;
	private static final int MSG_CALLBACK_ERROR              = 0;
	private static final int MSG_CALLBACK_STARTED            = 1;
	private static final int MSG_CALLBACK_SILENT_STOPPED     = 2;
	private static final int MSG_CALLBACK_USER_STOPPED       = 3;
	private static final int MSG_CALLBACK_DUMP_ENOUGH        = 4;
	private String mCapturePath;
	private static final boolean DEBUG = true;
	public static final String TAG = "TcpDumpService";
	private static final String ACTION_DUMP_STOP = "com.telvivik.tcpdump.action.DUMP_STOP";
	private static final String ACTION_SEND_EMAIL = "com.telvivik.tcpdump.action.SEND_EMAIL";
	
	/**
	 * Created with no explicit Looper, so it uses the looper of the thread that constructs the
	 * service; all flag updates and callbacks are serialized there.
	 */
	private Handler mCallbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_CALLBACK_ERROR:
				// The watcher may still be polling for the rotated file; interrupting it ends its
				// sleep loop without posting anything.
				mDumpCheckThread.interrupt();
				handleCallbackError();
				notifyDumpUserStopped();
				mStarted = false;
				break;
			case MSG_CALLBACK_STARTED:
				handleCallbackStarted();
				notifyDumpStarted();
				mStarted = true;
				break;
			case MSG_CALLBACK_SILENT_STOPPED:
				mDumpCheckThread.interrupt();
				handleCallbackStopped();
				notifyDumpStoppedSilent();
				mStarted = false;
				break;
			case MSG_CALLBACK_USER_STOPPED:
				mDumpCheckThread.interrupt();
				handleCallbackStopped();
				notifyDumpUserStopped();
				collapseStatusBar();
				mStarted = false;
				break;
			case MSG_CALLBACK_DUMP_ENOUGH:
				// The flag must be set before the interrupt, so that when DumpThread catches
				// InterruptedException it skips posting MSG_CALLBACK_USER_STOPPED, which would
				// send a second stopped callback.
				mDumpEnough = true;
				mDumpThread.interrupt();
				handleCallbackStopped();
				notifyDumpUserStopped();
				mStarted = false;
				break;
			default:
				break;
			}
		}
	};

	public static ITcpDumpService getService(Context context) {
		// This goes through the application context because TcpDumpApplication overrides
		// getSystemService for this name; the result is null while the binding is not yet
		// connected.
		return (ITcpDumpService)context.getApplicationContext()
									   .getSystemService("TcpDumpService");
	}
	
	@Override
	public IBinder onBind(Intent intent) {

		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mStatusBarManager = (StatusBarManager)getSystemService(Context.STATUS_BAR_SERVICE);
		mCapturePath = getDefaultDumpDir();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restarted service can be handed a null intent, so the action is read only when an
		// intent is present.
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_DUMP_STOP.equals(action)) {
			stop();
		} else if (ACTION_SEND_EMAIL.equals(action)) {
			sendMailToUs();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void start() {
		// mStarted turns true only once MSG_CALLBACK_STARTED is handled, not when the threads are
		// created, so a dump thread that still runs also counts as started.
		if (!mStarted && (mDumpThread == null || !mDumpThread.isAlive())) {
			mDumpCheckThread = new DumpCheckThread(mCallbackHandler, mCapturePath);
			mDumpThread = new DumpThread(mCallbackHandler, mCapturePath);
			mDumpThread.start();
			mDumpCheckThread.start();
		}
	}

	private void stop() {
		// Between start and the handler processing MSG_CALLBACK_STARTED this does nothing, because
		// mStarted is still false.
		if (mStarted) {
			mDumpThread.interrupt();
		}
	}
	
	private void setCapturePath(String path) {
		File tmp = new File(path);
		if (tmp.isDirectory()) {
			// A directory becomes a fresh file inside it, e.g. "dumps" becomes
			// "dumps/<millis>.pcap"; any other path, whether it exists or not, is kept as given.
			tmp = new File(tmp, System.currentTimeMillis() + ".pcap");
		}
		mCapturePath = tmp.getAbsolutePath();
	}
	
	private String getCapturePath() {
		return mCapturePath;
	}
	
	private void resetCapturePath() {
		File tmp = new File(mCapturePath);
		tmp = tmp.getParentFile();
		// If the original parent folder is deleted, reset to default.
		if (!tmp.exists()) {
			resetDefaultCapturePath();
		} else {
			// The new timestamped name in the same folder means a later capture writes a new file
			// instead of overwriting the last one.
			tmp = new File(tmp, System.currentTimeMillis() + ".pcap");
			mCapturePath = tmp.getAbsolutePath();
		}
	}
	
	// Reset the path to default.
	private void resetDefaultCapturePath() {
		File tmp = new File(getDefaultDumpDir());
		// If the default directory does not exist, isDirectory is false and the directory path
		// itself becomes the capture path.
		if (tmp.isDirectory()) {
			tmp = new File(tmp, System.currentTimeMillis() + ".pcap");
		}
		mCapturePath = tmp.getAbsolutePath();
	}
	
	private void addCallbacks(ITcpDumpCallback callback) {
		mCallbacks.add(callback);
	}
	
	private void removeCallbacks(ITcpDumpCallback callback) {
		mCallbacks.remove(callback);
	}
	
	private void handleCallbackError() {
		// A RemoteException from one client is logged and the loop goes on to the remaining
		// callbacks.
		for (ITcpDumpCallback callback: mCallbacks) {
			try {
				callback.onTcpDumpError();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void handleCallbackStarted() {
		for (ITcpDumpCallback callback: mCallbacks) {
			try {
				callback.onTcpDumpStarted();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}		
	}
	
	private void handleCallbackStopped() {
		Log.i(TAG, "  handleCallbackStopped");
		for (ITcpDumpCallback callback: mCallbacks) {
			try {
				callback.onTcpDumpStopped();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}		
	}
	
	private void notifyDumpStarted() {
		Intent actionIntent = new Intent(ACTION_DUMP_STOP);
		PendingIntent actionPendingIntent = PendingIntent.getService(this, 0, actionIntent, Intent.FILL_IN_CATEGORIES);
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction(TcpDumpApplication.TAB_DEBUG);
		PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFY_DEBUG_ID, intent, Intent.FILL_IN_CATEGORIES);
		Notification noti = new Notification.Builder(this)
		 								.setContentTitle(getString(R.string.notify_dump_title))
		 								.setContentText(getString(R.string.notify_dump_msg))
		 								.setContentIntent(contentIntent)
		 								.setSmallIcon(R.drawable.ic_notify_debug_reporter)
		 								.addAction(0, getString(R.string.tcpdump_stop), actionPendingIntent)
		 								.setAutoCancel(false)
		 								.build();
		// FLAG_NO_CLEAR keeps the notification through clear-all while the capture runs;
		// notifyDumpUserStopped removes it by the same id.
		noti.flags |= Notification.FLAG_NO_CLEAR;
		mNotificationManager.notify(NOTIFY_DEBUG_ID, noti);
	}
	
	private void notifyDumpStoppedSilent() {
		// send mail please
		Intent intent = new Intent(ACTION_SEND_EMAIL);
		// This reuses NOTIFY_DEBUG_ID, so an unrequested process exit replaces the stop button
		// with an email prompt; tapping it sends ACTION_SEND_EMAIL back to onStartCommand.
		PendingIntent contentIntent = PendingIntent.getService(this, 0, intent, Intent.FILL_IN_CATEGORIES);
		Notification noti = new Notification.Builder(this)
									.setContentTitle(getString(R.string.notify_email_title))
									.setContentText(getString(R.string.notify_email_msg))
									.setContentIntent(contentIntent)
									.setSmallIcon(R.drawable.ic_tab_debug_reporter)
									.setAutoCancel(false)
									.build();
		mNotificationManager.notify(NOTIFY_DEBUG_ID, noti);
	}
	
	private void notifyDumpUserStopped() {
		// cancel notification
		mNotificationManager.cancel(NOTIFY_DEBUG_ID);
	}
	
	private void sendMailToUs() {
		Intent intent = new Intent(this, ConfirmSendEmailActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required because a Service has no task of its own to start an
		// activity into.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	private void collapseStatusBar() {
		mStatusBarManager.collapsePanels();
	}
	
	private String getDefaultDumpDir() {
		return getString(R.string.config_default_dump_dir);
	}
	
	private int getMaxDumpSize() {
		return getResources().getInteger(R.integer.config_max_dump_file_size);
	}

	class DumpCheckThread extends Thread {
		private Handler mCallbackHandler;
		private File uselessFile;
		DumpCheckThread(Handler callbackHandler, String path) {
			mCallbackHandler = callbackHandler;
			// With -C, tcpdump names the file after the first one as the -w path plus "1", so this
			// file appearing means the first file passed the size limit.
			uselessFile = new File(path+"1");

		}
		
		@Override
		public void run() {
			try {
				// The file is polled every 100 ms; an interrupt from the handler throws out of the
				// loop, and the thread exits silently.
				while (!uselessFile.exists()) {
					Thread.sleep(100);
				}
				// The overflow file is deleted so only the first capture file remains, then the
				// handler is asked to stop the dump.
				uselessFile.delete();
				dispatchDumpEnough();
			} catch (InterruptedException e) {
			}
		}
		
		private void dispatchDumpEnough() {
			mCallbackHandler.sendEmptyMessage(MSG_CALLBACK_DUMP_ENOUGH);
		}
		
	}
	
	class DumpThread extends Thread {
		private Handler mCallbackHandler;
		private String mPath;
		
		DumpThread(Handler callbackHandler, String path) {
			mCallbackHandler = callbackHandler;
			mPath = path;
		}
		
		@Override
		public void run() {
			Process p = null;
			try {

				// -i any captures on all interfaces, -p disables promiscuous mode, -s 0 keeps
				// whole packets, and -C rotates files once the current one exceeds the configured
				// size in millions of bytes.
				final String[] tcpdump = {
						"tcpdump", "-i", "any", "-p", "-s", "0",
						"-C", String.valueOf(getMaxDumpSize()),
						"-w", mPath
				};
				p = Runtime.getRuntime().exec(tcpdump);
				Log.i(TAG, "tcp dump start...");
				// This is posted as soon as exec succeeds, before tcpdump has necessarily begun
				// capturing.
				dispatchStarted();
				p.waitFor();
				Log.i(TAG, "tcp dump stopped unexpected!");
				// waitFor returning normally means the process exited without an interrupt, which
				// is reported as a silent stop.
				dispatchSilentStopped();
			} catch (InterruptedException e) {
				Log.i(TAG, "tcp dump stoped");
				// The interrupt comes from stop or the size-limit handler; interrupting this
				// thread does not end the child process, so it is destroyed here.
				if (p != null) {
					p.destroy();
					if (!mDumpEnough) {
						dispatchUserStopped();
					}
					Log.i(TAG, "tcp dump stoped");
					mDumpEnough = false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				// When exec throws, for instance because tcpdump cannot be run, an error is
				// reported instead of a start.
				dispatchError();
			}
			
		}
		
		private void dispatchStarted() {
			mCallbackHandler.sendEmptyMessage(MSG_CALLBACK_STARTED);
		}
		
		private void dispatchSilentStopped() {
			mCallbackHandler.sendEmptyMessage(MSG_CALLBACK_SILENT_STOPPED);
		}
		
		private void dispatchUserStopped() {
			mCallbackHandler.sendEmptyMessage(MSG_CALLBACK_USER_STOPPED);			
		}
		
		private void dispatchError() {
			mCallbackHandler.sendEmptyMessage(MSG_CALLBACK_ERROR);
		}
	}
}
