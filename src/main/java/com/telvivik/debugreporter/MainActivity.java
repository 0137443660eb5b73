/*
 * Top-level screen that hosts the debug reporter, debug mode, ping and log activities as tabs and
 * opens on the debug mode tab. Notifications and other callers switch tabs by sending an intent
 * whose action is one of the TcpDumpApplication tab constants. finish keeps the task alive in the
 * background while any of the shared running flags is set.
 */
package com.telvivik.debugreporter;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class MainActivity extends TabActivity {

	private static final String TAG = "MainActivity";
    /**
     * Positions follow the order of the addTab calls in onCreate.
     */
    private static final int TAB_POSITION_DEBUG = 0;
    private static final int TAB_POSITION_DEBUG_MODE = 1;
    private static final int TAB_POSITION_PING = 2;
    private static final int TAB_POSITION_LOG = 3;

	private TabHost mTabHost;
	private TabHost.TabSpec mTabSpec;
	/**
	 * Reused for each tab; addTab is called before the next assignment.
	 */
	private Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);
		
		Resources res = getResources();

		mTabHost = getTabHost();
		mIntent = new Intent(this, DebugReporterActivity.class);
		mTabSpec = mTabHost.newTabSpec(getString(R.string.label_tabs_debug_reporter));
		mTabSpec.setIndicator(getString(R.string.label_tabs_debug_reporter), res.getDrawable(R.drawable.ic_tab_debug_reporter));
		mTabSpec.setContent(mIntent);
		mTabHost.addTab(mTabSpec);

		mIntent = new Intent(this, DebugModeActivity.class);
		mTabSpec = mTabHost.newTabSpec(getString(R.string.label_tabs_debug_mode));
		mTabSpec.setIndicator(getString(R.string.label_tabs_debug_mode), res.getDrawable(R.drawable.ic_tab_debug_reporter));
		mTabSpec.setContent(mIntent);
		mTabHost.addTab(mTabSpec);

		mIntent = new Intent(this, PingActivity.class);
		mTabSpec = mTabHost.newTabSpec(getString(R.string.label_tabs_ping));
		mTabSpec.setIndicator(getString(R.string.label_tabs_ping), res.getDrawable(R.drawable.ic_tab_ping));
		mTabSpec.setContent(mIntent);
		mTabHost.addTab(mTabSpec);

		mIntent = new Intent(this, LogActivity.class);
		mTabSpec = mTabHost.newTabSpec(getString(R.string.label_tabs_log));
		mTabSpec.setIndicator(getString(R.string.label_tabs_log), res.getDrawable(R.drawable.ic_tab_log));
		mTabSpec.setContent(mIntent);
		mTabHost.addTab(mTabSpec);

		final TabWidget tabWidget = mTabHost.getTabWidget();
		final int count = tabWidget.getChildCount();
		// Enlarges each tab's title text to 18.
		for (int i = 0; i < count; i++) {
			((TextView)tabWidget.getChildAt(i).findViewById(android.R.id.title)).setTextSize(18);
		}
		
		mTabHost.setCurrentTab(TAB_POSITION_DEBUG_MODE);
	}

	@Override
	public void finish() {
		// While a capture, debug mode or ping is running, the task moves to the background instead
		// of finishing, so those activities stay alive.
		if (TcpDumpApplication.mDebugRepRunning || 
			TcpDumpApplication.mDebugModeRunning ||
			TcpDumpApplication.mPingRunning) {
			
			moveTaskToBack(true);
		} else {
			super.finish();
		}
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        String tab_action = intent.getAction();
        // An action that matches no tab constant leaves the current tab unchanged.
        if (TcpDumpApplication.TAB_DEBUG.equals(tab_action)) {
        	mTabHost.setCurrentTab(TAB_POSITION_DEBUG);
        } else if (TcpDumpApplication.TAB_DEBUG_MODE.equals(tab_action)) {
        	mTabHost.setCurrentTab(TAB_POSITION_DEBUG_MODE);
        } else if (TcpDumpApplication.TAB_PING.equals(tab_action)) {
        	mTabHost.setCurrentTab(TAB_POSITION_PING);
        } else if (TcpDumpApplication.TAB_LOG.equals(tab_action)) {
        	mTabHost.setCurrentTab(TAB_POSITION_LOG);
        }
    }

}
