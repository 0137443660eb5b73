/*
 * Bound service that passes ping and stop requests to the MonitorManager singleton and receives
 * its command events as a listener. onCommandEvent keeps the id of the command whose start event
 * carries "ping". It shows an ongoing notification for that command and forwards events with that
 * id to the callback set by setOnCallBack. Listener removal depends on timing. onUnbind removes
 * the listener at once when no ping is tracked. Otherwise the end event removes it, using the
 * mUnbound flag.
 */
package com.telvivik.debugreporter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.mt.monitor.MonitorManager;

public class PingService extends Service implements MonitorManager.MonitorEventListener {
    private static final String TAG = "PingService";
    
    public static final int NOTIFY_PING_ID = 0;
    
    /**
     * Clients in the same process cast the binder from onBind to this class to reach the service
     * instance directly.
     */
    public class PingLocalBinder extends Binder {
    	public PingService getService() {
    		return PingService.this;
    	}
    }
    
    public interface PingOnCallBack {
    	void callBackCommandEvent(int event, int id, String args);
    }
    
    private final Binder mLocalBinder = new PingLocalBinder();
    private MonitorManager mMonitorManager;
	private NotificationManager mNotificationManager;
	
	private PingOnCallBack mOnCallBack = null;
	/**
	 * Read when a ping ends, to decide whether that end event should drop the listener.
	 */
	private boolean mUnbound;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mMonitorManager = MonitorManager.getInstance();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public void setOnCallBack(PingOnCallBack oncallback) {
		mOnCallBack = oncallback;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The monitor listener stays registered from bind until unbind, or until the end of a ping
		// that runs then.
		mMonitorManager.addMonitorEventListener(this);
		return mLocalBinder;
	}
	
	@Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
	
	@Override
    public boolean onUnbind(Intent intent) {
        mUnbound = true;
        // A running ping keeps the listener until its end event, which clears its notification.
        if (mPingId == -1) {
            mMonitorManager.removeMonitorEventListener(this);
        }
        return super.onUnbind(intent);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void ping(String desc) {
		mMonitorManager.ping(desc);
	}
	
	public void stopCommand(int id) {
		mMonitorManager.stopCommand(id);
	}
	
	
	/**
	 * A value of -1 means no ping is tracked. The start event sets it, and it is reset only after
	 * the end event has been forwarded.
	 */
	public int mPingId = -1;
	public boolean mPingEnded;
	
	/**
	 * Tracks the running ping command (event 0 = start, 2 = end) and forwards
	 * its events to the registered callback.
	 */
	@Override
	public void onCommandEvent(int event, int id, String args) {
		Log.d(TAG, "onCommandEvent: event = " + event + " id = " + id + " args = " + args);
		if (event == 0) {
			// Only a start whose args equal "ping" is tracked. Events of other commands fail the
			// id check below and are not forwarded.
			if("ping".equals(args)) {
				mPingId = id;
				showNotify();
				TcpDumpApplication.mPingRunning = true;
			}
		} else if(event == 2) {
			// End events for other ids leave the tracked ping and the notification untouched.
			if(mPingId == id) {
				mPingEnded = true;
				TcpDumpApplication.mPingRunning = false;
				dismissNotify();
				if (mUnbound) {
					mMonitorManager.removeMonitorEventListener(this);
				}
			}
		}
		
		// For example, (0, 5, "ping") sets mPingId to 5. (1, 5, line) is then forwarded, and (2,
		// 5, ...) is forwarded before the reset below.
		if(mPingId == id && mOnCallBack != null) {
			mOnCallBack.callBackCommandEvent(event, id, args); 
		}
		
		// Clearing happens after forwarding so the end event still matches mPingId and reaches the
		// callback.
		if(mPingEnded) {
			mPingId = -1;
			mPingEnded = false;
		}
	}
	
	public void showNotify() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction(TcpDumpApplication.TAB_PING);
		// Tapping the notification opens MainActivity with the TAB_PING action.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, Intent.FILL_IN_CATEGORIES);
		
		Notification notification = new Notification.Builder(this)
				.setContentTitle(getString(R.string.notify_ping_title))
				.setContentText(getString(R.string.notify_ping_msg))
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.ic_notify_ping)
				.setAutoCancel(false)
				.build();
		
		// Keeps the notification from being removed by "clear all". dismissNotify removes it when
		// the ping ends.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		
		// dismissNotify cancels by the same NOTIFY_PING_ID, and a second show replaces the first.
		mNotificationManager.notify(NOTIFY_PING_ID, notification);
	}
	
	public void dismissNotify() {
		mNotificationManager.cancel(NOTIFY_PING_ID);
	}
	
}
