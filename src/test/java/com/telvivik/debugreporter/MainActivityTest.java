/*
 * Checks MainActivity's tab host. Launched from the launcher intent, it opens on tab 1. Each of
 * four action strings in a new intent selects the tab of the same index, with its label and its
 * activity. finish() is held back while a tool's running flag is set, and Host.prepare clears
 * those flags before each test.
 */
package com.telvivik.debugreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	@Test
	public void opensOnDebugModeAndTheNotificationActionsSwitchTabs() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Host.launcher()).setup();
		TabHost tabHost = controller.get().getTabHost();
		assertEquals(1, tabHost.getCurrentTab());

		// The arrays line up by index: action i must select tab i, with label i and activity i.
		String[] actions = {"TAB_DEBUG", "TAB_DEBUG_MODE", "TAB_PING", "TAB_LOG"};
		String[] labels = {"Debug reporter", "Debug mode", "Ping", "Log"};
		Class<?>[] activities = {DebugReporterActivity.class, DebugModeActivity.class, PingActivity.class, LogActivity.class};
		for (int i = 0; i < actions.length; i++) {
			// newIntent hands the intent to the running activity rather than building a new one.
			controller.newIntent(new Intent(actions[i]));
			assertEquals(i, tabHost.getCurrentTab());
			ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(tabHost).getCurrentTabSpec());
			assertEquals(labels[i], spec.getIndicatorLabel());
			assertEquals(activities[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
		}
	}

	@Test
	public void backKeepsTheActivityWhileAToolRuns() {
		MainActivity main = Host.launch();
		// While the ping flag is set, finish() must leave the activity open.
		TcpDumpApplication.mPingRunning = true;
		main.finish();
		assertFalse(main.isFinishing());

		// Once the flag is clear, the same call finishes the activity.
		TcpDumpApplication.mPingRunning = false;
		main.finish();
		assertTrue(main.isFinishing());
	}
}
