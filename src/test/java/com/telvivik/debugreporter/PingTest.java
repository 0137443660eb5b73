/*
 * Drives the ping tab through its address field, button and result text, running this machine's
 * real ping program and polling until its output or end marker shows. Each test gets a freshly
 * launched tab from setUp, and tearDown finishes the tabs. A run's state is read from
 * TcpDumpApplication.mPingRunning and from the ping notification.
 */
package com.telvivik.debugreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PingTest {
	private EditText mAddress;
	private Button mButton;
	private TextView mResult;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		PingActivity activity = Host.tab(Host.launch(), 2, PingActivity.class);
		mAddress = activity.findViewById(R.id.et_tab_ping_network_address);
		mButton = activity.findViewById(R.id.btn_tab_ping_ping);
		mResult = activity.findViewById(R.id.tv_tab_ping_result);
	}

	@After
	public void tearDown() {
		Host.finishTabs();
	}

	@Test
	public void pingShowsItsLinesUntilStopped() throws Exception {
		mAddress.setText("127.0.0.1");
		mButton.performClick();
		assertFalse(mButton.isEnabled());
		Host.waitUntil("ping answers", () -> mResult.getText().toString().contains("bytes from 127.0.0.1"));
		assertTrue(mResult.getText().toString().startsWith("Ping started"));
		assertEquals("Stop", mButton.getText().toString());
		assertTrue(TcpDumpApplication.mPingRunning);
		assertNotNull(notifications().getNotification(PingService.NOTIFY_PING_ID));

		// The same button, now labelled Stop, stops the running ping.
		mButton.performClick();
		Host.waitUntil("ping ends", () -> mResult.getText().toString().endsWith("Ping ended"));
		assertEquals("Ping", mButton.getText().toString());
		assertFalse(TcpDumpApplication.mPingRunning);
		assertNull(notifications().getNotification(PingService.NOTIFY_PING_ID));
	}

	@Test
	public void blankAddressLongPressAndAnUnknownHost() throws Exception {
		mAddress.setText("   ");
		mButton.performClick();
		assertEquals("Please enter a network address", ShadowToast.getTextOfLatestToast());
		assertTrue(mButton.isEnabled());
		assertEquals("", mResult.getText().toString());

		mAddress.setText("127.0.0.1");
		// performLongClick returns true only when a long-click listener handled it, and that press
		// is expected to clear the address.
		assertTrue(mButton.performLongClick());
		assertEquals("", mAddress.getText().toString());

		// The .invalid top-level domain is reserved and never resolves, so ping prints its own
		// error line and the run still ends normally.
		mAddress.setText("nosuchhost.invalid");
		mButton.performClick();
		Host.waitUntil("ping fails", () -> mResult.getText().toString().endsWith("Ping ended"));
		// The full result text is the assertion message, so a failure shows what ping printed.
		assertTrue(mResult.getText().toString(), mResult.getText().toString().contains("\nping: nosuchhost.invalid:"));
		assertEquals("Ping", mButton.getText().toString());
	}

	@Test
	public void aPingThatOutlivesItsScreenStillEnds() throws Exception {
		mAddress.setText("127.0.0.1");
		mButton.performClick();
		Host.waitUntil("ping runs", () -> TcpDumpApplication.mPingRunning);
		Host.finishTabs();
		ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").endsWith("ping 127.0.0.1"))
				.forEach(ProcessHandle::destroy);
		Host.waitUntil("ping ends", () -> !TcpDumpApplication.mPingRunning);
		assertNull(notifications().getNotification(PingService.NOTIFY_PING_ID));
	}

	/**
	 * The shadow lets posted notifications be looked up by id.
	 */
	private static org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
	}
}
