/*
 * Drives the log tab: system log recording, which runs until it is stopped, and the one-shot
 * system debug report. Each of them starts from a location list, where Host.pickFolder chooses
 * /mnt/sdcard. The app picks the log file names, so the tests find the new files by comparing the
 * .log files in /mnt/sdcard from before the run with those after it.
 */
package com.telvivik.debugreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
	private LogActivity mActivity;
	private TextView mResult;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// Tab index 3 is the log tab.
		mActivity = Host.tab(Host.launch(), 3, LogActivity.class);
		mResult = mActivity.findViewById(R.id.tv_log_show_result);
	}

	@After
	public void tearDown() {
		Host.finishTabs();
	}

	@Test
	public void systemLogRecordsUntilStopped() throws Exception {
		Button button = mActivity.findViewById(R.id.btn_log_system_log);
		List<File> before = logs();
		chooseSdcard(button);
		// The recording is running once the button reads Stop and is enabled again.
		Host.waitUntil("syslog runs", () -> "Stop".contentEquals(button.getText()) && button.isEnabled());
		assertTrue(mResult.getText().toString().contains("[Log]:Start"));
		assertTrue(TcpDumpApplication.mLogSystemLogRunning);

		button.performClick();
		// "[Log]:End" is the last line written once recording stops.
		Host.waitUntil("syslog ends", () -> mResult.getText().toString().endsWith("[Log]:End"));
		assertEquals("Start", button.getText().toString());
		List<File> written = logs();
		// What is left after removing the earlier files is the new log, and there must be exactly
		// one.
		written.removeAll(before);
		assertEquals(1, written.size());
		assertTrue(mResult.getText().toString().contains("[Log]:syslog to " + written.get(0).getPath()));
		assertTrue(written.get(0).length() > 0);
	}

	@Test
	public void systemDebugWritesAReportOrSaysThePathIsWrong() throws Exception {
		Button button = mActivity.findViewById(R.id.btn_log_system_debug);
		List<File> before = logs();
		chooseSdcard(button);
		Host.waitUntil("debug ends", () -> mResult.getText().toString().endsWith("[Debug]:End"));
		assertTrue(mResult.getText().toString().contains("[Debug]:The debug report was written"));
		assertTrue(button.isEnabled());
		List<File> written = logs();
		written.removeAll(before);
		assertTrue(written.get(0).length() > 0);

		// Calls the service with a path that does not exist; the report must say so before its End
		// line.
		mActivity.mLogService.debug("/mnt/sdcard/no/such/path");
		Host.waitUntil("debug ends", () -> mResult.getText().toString().endsWith("[Debug]:The path is not valid\n[Debug]:End"));
	}

	private List<File> logs() {
		// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList that allows
		// removeAll.
		return new ArrayList<File>(Arrays.asList(Host.MNT_SDCARD.listFiles((dir, name) -> name.endsWith(".log"))));
	}

	/**
	 * Start offers the locations; sdcard opens the file dialog there, whose sure button takes it.
	 */
	private void chooseSdcard(Button button) {
		button.performClick();
		Host.pickFolder(Host.MNT_SDCARD);
	}
}
