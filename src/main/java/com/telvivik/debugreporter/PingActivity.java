/*
 * Lets the user enter an address and start or stop a ping through a bound PingService, appending
 * its output to a scrolling text view. onStart binds the service through the application context.
 * Once connected, the activity hands the service a callback that routes command events into
 * onCommandEvent, which drives the button label, mId and mIsPing. The button toggles on mIsPing: a
 * start request disables the button until the start event brings the command id, and a stop
 * request passes that id back to the service.
 */
package com.telvivik.debugreporter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class PingActivity extends Activity {
	private static final String TAG = "PingActivity";
	
	private EditText mEtNetworkAddr;
	private Button mBtnPing;
	private TextView mTvResult;
	
	private boolean mIsPing;
	protected PingService mPingService;
	private int mId = -1;
	
	// event: 0 = command started, 1 = output line, 2 = command ended
	public void onCommandEvent(int event, int id, String args) {
		Log.d(TAG, "onCommandEvent: event = " + event + " id = " + id + " args = " + args );
		
		if (event == 0) {
			// The button is enabled again only here, so it stays disabled from the click until the
			// service reports the start. mId keeps the id for the later stopCommand call.
			mBtnPing.setEnabled(true);
			mBtnPing.setText(R.string.label_tabs_stop);
			TcpDumpApplication.mPingRunning = true;
			mId = id;
			mTvResult.append(getString(R.string.ping_start));
		} else if(event == 1) {
			mTvResult.append("\n" + args);
		} else if(event == 2) {
			// Resetting mId and mIsPing sends the next click back into the start branch of the
			// listener.
			mId = -1;
			mTvResult.append("\n" + getString(R.string.ping_end));
			mBtnPing.setText(R.string.label_tabs_ping);
			mIsPing = false;
			TcpDumpApplication.mPingRunning = false;
		}
	}
	
    public ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds because PingService.onBind returns its PingLocalBinder.
			PingService.PingLocalBinder lb = (PingService.PingLocalBinder) service;
			mPingService = lb.getService();
			// Until this callback is set, the service has no callback to forward events to, so
			// none reach this activity.
			mPingService.setOnCallBack(new PingService.PingOnCallBack() {
				@Override
				public void callBackCommandEvent(int event, int id, String args) {
					onCommandEvent(event, id, args);
				}
			});
			
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_ping);
		setViews();
	}
	
	public void setViews() {
		mEtNetworkAddr = (EditText) findViewById(R.id.et_tab_ping_network_address);
		mBtnPing = (Button) findViewById(R.id.btn_tab_ping_ping);
		mTvResult = (TextView) findViewById(R.id.tv_tab_ping_result);
		mTvResult.setMovementMethod(ScrollingMovementMethod.getInstance());
		mBtnPing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hiddenSoftInput();
				// Because the button is disabled between the start request and the start event,
				// this branch always sees the id delivered with event 0.
				if(mIsPing) {
					mBtnPing.setText(R.string.label_tabs_ping);
					mIsPing = false;
					
					mPingService.stopCommand(mId);
				} else {
					if (!TextUtils.isEmpty(mEtNetworkAddr.getText().toString().trim())) {
						
						mBtnPing.setEnabled(false);
						mIsPing = true;
						
						mTvResult.setText("");
						String args = mEtNetworkAddr.getText().toString().trim();
						Log.d(TAG, "args: " + args);
						mPingService.ping(args);
					} else {
						Toast.makeText(PingActivity.this, R.string.error_message_ping_netword_address, Toast.LENGTH_LONG).show();
					}
				}
			}
			
		});
		
		// Returning true consumes the long press, so the click listener does not also run.
		mBtnPing.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				mEtNetworkAddr.setText("");
				return true;
			}
		});
	}
	
	@Override
	protected void onStart() {
		Intent intent = new Intent(this, PingService.class);
        // unbindService in onDestroy uses this same application context and connection object.
        getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
		super.onStart();
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        hiddenSoftInput();
    }
   
    private void hiddenSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when an input method is active, using the address field's
        // window token.
        boolean isOpen = imm.isActive();
        if (isOpen) {
            imm.hideSoftInputFromWindow(mEtNetworkAddr.getWindowToken(), 0);
        }
    }
	
	@Override
	protected void onDestroy(){
		getApplicationContext().unbindService(conn);
		super.onDestroy();
	}
}
