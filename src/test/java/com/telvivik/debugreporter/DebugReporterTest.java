/*
 * Drives the debug reporter tab, which starts, stops and resets a tcpdump capture through
 * TcpDumpService and writes .pcap files to the USB disk. setUp mounts the USB disk before the tab
 * is built, so the Start button begins enabled. Since tcpdump runs as a real process, the tests
 * wait with Host.waitUntil, and tcpdumps() counts a capture's processes by finding its path in the
 * command lines of every process on the machine. Notification id 1 carries the stop action and the
 * offer to mail a capture. tearDown stops a capture that is still running and waits until the
 * application flag clears.
 */
package com.telvivik.debugreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DebugReporterTest {
	private DebugReporterActivity mActivity;
	private Button mButton;
	private TextView mText;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.mount(Host.UDISK, true);
		mActivity = Host.tab(Host.launch(), 0, DebugReporterActivity.class);
		mButton = mActivity.findViewById(R.id.button_start);
		mText = mActivity.findViewById(R.id.tcpdump_text);
	}

	@After
	public void tearDown() throws Exception {
		// The application flag is true while a capture runs; stopping it here makes sure no
		// tcpdump is left behind for the next test.
		if (TcpDumpApplication.mDebugRepRunning) {
			service().stop();
			Host.waitUntil("capture stopped", () -> !TcpDumpApplication.mDebugRepRunning);
		}
	}

	@Test
	public void startStopAndResetACapture() throws Exception {
		assertTrue(mButton.isEnabled());
		File capture = startCapture();
		// The default capture folder is the root of the USB disk.
		assertEquals(Host.UDISK, capture.getParentFile());
		assertTrue(tcpdumpRuns(capture));
		assertTrue(mText.getText().toString().contains("Capture started"));

		// The button reads Start, then Stop, then Reset, then Start again; this click is Stop.
		mButton.performClick();
		Host.waitUntil("capture stopped", () -> "Reset".contentEquals(mButton.getText()));
		// The capture has ended only when no tcpdump holds its path and the file has data in it.
		Host.waitUntil("tcpdump ended", () -> !tcpdumpRuns(capture) && capture.length() > 0);
		assertTrue(mText.getText().toString().contains("Capture stopped\nCapture saved to " + capture.getPath()));

		// Reset brings back Start and chooses a new capture path, which must differ from the last
		// one and still end in .pcap.
		mButton.performClick();
		assertEquals("Start", mButton.getText().toString());
		File next = new File(service().getCapturePath());
		assertNotEquals(capture, next);
		assertEquals(Host.UDISK, next.getParentFile());
		assertTrue(next.getName().endsWith(".pcap"));
	}

	@Test
	public void theNotificationAndTheSizeLimitStopACapture() throws Exception {
		File capture = startCapture();
		Notification notification = notification();
		// The action's PendingIntent wraps a saved intent; handing it straight to onStartCommand,
		// with start id 1, acts as a tap on the notification's first action.
		serviceInstance().onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 1);
		Host.waitUntil("stopped from the notification", () -> "Reset".contentEquals(mButton.getText()));
		Host.waitUntil("tcpdump ended", () -> !tcpdumpRuns(capture));
		assertNull(notification());

		mButton.performClick();
		File second = startCapture();
		// A sibling file named with a trailing 1 is what the test expects the service to take as
		// the size limit; the capture must stop and that file must be deleted.
		new File(second.getPath() + "1").createNewFile();
		Host.waitUntil("stopped at the size limit", () -> "Reset".contentEquals(mButton.getText()));
		Host.waitUntil("tcpdump ended", () -> !tcpdumpRuns(second));
		assertFalse(new File(second.getPath() + "1").exists());
		assertNull(notification());
	}

	@Test
	public void aDoubleTapOnStartRunsOneTcpdump() throws Exception {
		// The first click starts a capture and startCapture clicks once more; the half second of
		// sleep gives a second tcpdump time to appear, yet exactly one must be running.
		mButton.performClick();
		File capture = startCapture();
		Thread.sleep(500);
		assertEquals(1, tcpdumps(capture));
	}

	@Test
	public void theTabClosesAfterTheServiceDropped() {
		// Reads the application's private connection by reflection and reports the service as
		// gone; the button must then turn disabled.
		ServiceConnection connection = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mConnection");
		connection.onServiceDisconnected(null);
		assertFalse(mButton.isEnabled());
		Host.finishTabs();
	}

	@Test
	public void theButtonFollowsTheUsbDisk() {
		// The disk is unmounted before a new activity is built, so the button begins disabled;
		// that activity is built outside Host.tab.
		Host.mount(Host.UDISK, false);
		DebugReporterActivity activity = Robolectric.buildActivity(DebugReporterActivity.class).setup().get();
		Button button = activity.findViewById(R.id.button_start);
		assertFalse(button.isEnabled());

		Host.mediaBroadcast(Intent.ACTION_MEDIA_MOUNTED);
		assertTrue(button.isEnabled());
		// An eject, like an unmount, disables the button again.
		Host.mediaBroadcast(Intent.ACTION_MEDIA_EJECT);
		assertFalse(button.isEnabled());
	}

	@Test
	public void chooseTheCaptureFolder() throws Exception {
		File sub = new File(Host.UDISK, "sub");
		// The folder must exist, or the file dialog will not list it.
		sub.mkdirs();
		chooseFolder(sub);
		File capture = new File(service().getCapturePath());
		assertEquals(sub, capture.getParentFile());
		assertTrue(capture.getName().endsWith(".pcap"));
		assertTrue(mText.getText().toString().contains("Capture folder: " + sub.getPath()));
	}

	@Test
	public void aCaptureThatStopsByItselfOffersToMailIt() throws Exception {
		File locked = new File(Host.UDISK, "locked");
		locked.mkdirs();
		// Mode 755 takes away write permission from users other than the owner, unlike the 1777
		// set on the disk root, and the test expects tcpdump to end on its own in this folder.
		new ProcessBuilder("chmod", "755", locked.getPath()).start().waitFor();
		chooseFolder(locked);
		String capture = service().getCapturePath();
		mButton.performClick();
		Host.waitUntil("tcpdump ended by itself", () -> "Reset".contentEquals(mButton.getText()));
		Notification mail = notification();
		assertEquals("Send the capture by mail", mail.extras.getString(Notification.EXTRA_TITLE));

		// Feeding the mail notification's content intent to the service must start
		// ConfirmSendEmailActivity.
		serviceInstance().onStartCommand(shadowOf(mail.contentIntent).getSavedIntent(), 0, 1);
		Intent confirm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ConfirmSendEmailActivity.class.getName(), confirm.getComponent().getClassName());

		// Two separate activities are built from the same intent: one is cancelled and one is
		// confirmed.
		ConfirmSendEmailActivity cancelled = Robolectric.buildActivity(ConfirmSendEmailActivity.class, confirm).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		// Cancel starts nothing and finishes the activity.
		assertNull(shadowOf(cancelled).getNextStartedActivity());
		assertTrue(cancelled.isFinishing());

		ConfirmSendEmailActivity confirmed = Robolectric.buildActivity(ConfirmSendEmailActivity.class, confirm).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent chooser = shadowOf(confirmed).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a multi-attachment send: the capture file first, then /sdcard/version,
		// which must have been written with content.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("support@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.parse("file://" + capture), streams.get(0));
		assertEquals(Uri.parse("file:///sdcard/version"), streams.get(1));
		assertTrue(new File("/sdcard/version").length() > 0);
	}

	private ITcpDumpService service() {
		return TcpDumpService.getService(RuntimeEnvironment.getApplication());
	}

	private TcpDumpService serviceInstance() {
		// Unwraps the object returned by getService to reach the service itself, so that tests can
		// call onStartCommand directly.
		return ((TcpDumpService.ServiceStub) service()).mService.get();
	}

	private Notification notification() {
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// Returns null once the notification with id 1 has been cancelled.
		return shadowOf(manager).getNotification(1);
	}

	private File startCapture() throws Exception {
		// The path is read before the click, because after a Reset the service moves on to a new
		// path.
		File capture = new File(service().getCapturePath());
		mButton.performClick();
		// Both the file and the Stop label must appear before the capture counts as started.
		Host.waitUntil("tcpdump writes its file", () -> capture.exists() && "Stop".contentEquals(mButton.getText()));
		return capture;
	}

	private static boolean tcpdumpRuns(File capture) {
		return tcpdumps(capture) > 0;
	}

	private static long tcpdumps(File capture) {
		// Processes whose command line cannot be read count as an empty string, so they never
		// match.
		return ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(capture.getPath())).count();
	}

	/**
	 * The location list offers udisk, where the file dialog opens.
	 */
	private void chooseFolder(File folder) {
		mActivity.showFileSelectDialog();
		Host.pickFolder(folder);
	}
}
