/*
 * Drives the debug mode tab through its checkbox and its Export and Clear buttons, and checks the
 * trace folder, the sys.debugmode property, the debug mode service and the storage sizes. Each
 * test starts from Host.prepare and also deletes the trace folder, the debug path file and the
 * export folder, so nothing from an earlier test can enable Export or Clear. Tests that need a
 * trace plant it before open() builds the tab. Work done on the app's own threads is awaited with
 * Host.waitUntil, which keeps the main looper running while it polls, and tearDown destroys the
 * tab.
 */
package com.telvivik.debugreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DebugModeTest {
	/**
	 * The trace folder on the sdcard: enabling the trace fills it, and deleting the trace must
	 * remove the folder itself, not only its files.
	 */
	private static final File TRACE = new File(Host.SDCARD, "debug");
	/**
	 * A file in the app's data naming the folder that holds the trace; leaveATrace writes the
	 * sdcard path into it.
	 */
	private static final File DEBUG_PATH = new File(Host.APP_DATA, "debugpath");
	/**
	 * The component the tests look for among the services the application started and stopped.
	 */
	private static final ComponentName DEBUG_MODE_SERVICE =
			new ComponentName("com.telvivik.debugmode", "com.telvivik.debugmode.DebugModeService");

	private DebugModeActivity mActivity;
	private CheckBox mBootLog;
	private Button mExport;
	private Button mClear;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// rm runs as a separate process, and waitFor blocks until it ends, so the folders are gone
		// before any tab is built.
		new ProcessBuilder("rm", "-rf", TRACE.getPath(), DEBUG_PATH.getPath(), new File(Host.UDISK, "export").getPath())
				.start().waitFor();
		// 1 GiB, half of it free.
		ShadowStatFs.registerStats(Host.SDCARD, 262144, 131072, 131072);
		// 524288 blocks of 4096 bytes is 2 GiB in all with 1 GiB free;
		// storageSizesUsbDiskAndLowStorage expects usb_total to be 4096 * 524288 bytes, formatted.
		ShadowStatFs.registerStats(Host.UDISK, 524288, 262144, 262144);
	}

	@After
	public void tearDown() {
		// Destroys every tab activity built through Host.tab, so none of them outlives the test.
		Host.finishTabs();
	}

	@Test
	public void enableThenDisableTheTrace() throws Exception {
		open();
		mBootLog.performClick();
		// The checkbox brings up a list dialog, and its first item is the choice that this test
		// expects to start the trace.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The property changes on another thread, so the test polls for it; the default of 0 makes
		// an unset property count as off.
		Host.waitUntil("trace enabled", () -> SystemProperties.getInt("sys.debugmode", 0) == 1);
		// Moves the main looper's clock on by a second, so that delayed posts have run before the
		// checkbox and the files are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(mBootLog.isChecked());
		assertTrue(TRACE.list().length > 0);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
				.anyMatch(service -> DEBUG_MODE_SERVICE.equals(service.getComponent())));
		// Clear stays disabled while the trace runs.
		assertFalse(mClear.isEnabled());

		mBootLog.performClick();
		// Here the default is 1, so an unset property does not pass as disabled; only an explicit
		// 0 ends the wait.
		Host.waitUntil("trace disabled", () -> SystemProperties.getInt("sys.debugmode", 1) == 0);
		Host.idle();
		assertFalse(mBootLog.isChecked());
		assertTrue(mClear.isEnabled());
		// The stop of the debug mode service must be the next stop that was recorded.
		assertEquals(DEBUG_MODE_SERVICE, shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
	}

	@Test
	public void exportTheTraceToTheUsbDiskThenDeleteIt() throws Exception {
		leaveATrace();
		Host.mount(Host.UDISK, true);
		File export = new File(Host.UDISK, "export");
		// The export folder must exist before the tab opens, because Host.pickFolder clicks a
		// folder only when the file dialog lists it.
		export.mkdirs();
		open();
		assertTrue(mExport.isEnabled());

		mExport.performClick();
		Host.pickFolder(export);
		// Export is done once the latest dialog shows this message; the trace folder is then
		// copied as debug/ under the chosen folder.
		Host.waitUntil("export done", () -> "The trace was exported to the USB disk".equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertTrue(new File(export, "debug/kernel.log").length() > 0);

		// After the export a confirm dialog is showing, and its OK must delete the trace.
		confirmDeletesTheTrace();
	}

	@Test
	public void clearTheTrace() throws Exception {
		leaveATrace();
		open();
		assertTrue(mClear.isEnabled());
		mClear.performClick();
		confirmDeletesTheTrace();
	}

	@Test
	public void storageSizesUsbDiskAndLowStorage() throws Exception {
		open();
		// 262144 blocks of 4096 bytes is 1 GiB in all, and 131072 blocks is the 512 MiB available.
		assertEquals(Formatter.formatFileSize(mActivity, 4096L * 262144), text(R.id.internal_total));
		assertEquals(Formatter.formatFileSize(mActivity, 4096L * 131072), text(R.id.internal_available));
		View usb = mActivity.findViewById(R.id.usb_memory);
		assertEquals(View.GONE, usb.getVisibility());
		// The sdcard row stays hidden, and the USB row is hidden until a mount broadcast arrives.
		assertEquals(View.GONE, mActivity.findViewById(R.id.sdcard_memory).getVisibility());

		// The USB rows follow the media broadcasts while the tab is open, with no need to reopen
		// it.
		Host.mediaBroadcast(Intent.ACTION_MEDIA_MOUNTED);
		assertEquals(View.VISIBLE, usb.getVisibility());
		assertEquals(Formatter.formatFileSize(mActivity, 4096L * 524288), text(R.id.usb_total));
		Host.mediaBroadcast(Intent.ACTION_MEDIA_UNMOUNTED);
		assertEquals(View.GONE, usb.getVisibility());

		// Under 200 MB free.
		ShadowStatFs.registerStats(Host.SDCARD, 262144, 25600, 25600);
		// 25600 free blocks of 4096 bytes is 104857600 bytes (100 MiB), so enabling must be
		// refused: the box unchecks itself, a toast tells why, and the property stays 0.
		mBootLog.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.waitUntil("low storage", () -> !mBootLog.isChecked());
		assertEquals(mActivity.getString(com.android.internal.R.string.low_internal_storage_view_text),
				ShadowToast.getTextOfLatestToast());
		assertEquals(0, SystemProperties.getInt("sys.debugmode", 0));
	}

	private void open() {
		// Tab index 1 is the debug mode tab.
		mActivity = Host.tab(Host.launch(), 1, DebugModeActivity.class);
		mBootLog = mActivity.findViewById(R.id.checkbox_enable_boot_log);
		mExport = mActivity.findViewById(R.id.btn_export);
		mClear = mActivity.findViewById(R.id.btn_clear);
	}

	/**
	 * OK on the dialog that shows deletes the trace, and Export and Clear are disabled.
	 */
	private void confirmDeletesTheTrace() throws Exception {
		// Presses OK on whichever dialog is latest, which must be the confirm dialog shown by
		// Export or Clear.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitUntil("trace deleted", () -> !TRACE.exists());
		assertFalse(mExport.isEnabled());
		assertFalse(mClear.isEnabled());
	}

	/**
	 * A trace at /sdcard, left by an earlier run with tracing now off.
	 */
	private static void leaveATrace() throws Exception {
		TRACE.mkdirs();
		// With the sdcard path written here, the tab finds a trace at /sdcard while tracing is
		// off, so Export and Clear start out enabled.
		FileWriter path = new FileWriter(DEBUG_PATH);
		path.write(Host.SDCARD.getPath());
		path.close();
		// kernel.log is given content, so the exported copy can be checked for a non-zero length.
		FileWriter log = new FileWriter(new File(TRACE, "kernel.log"));
		log.write("trace\n");
		log.close();
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}
}
