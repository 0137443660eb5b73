package com.telvivik.debugreporter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What Android and the device do around the app in the tests: the device folders, the disks'
 * mount state, the launcher's start, and the main looper while the app's threads work.
 */
final class Host {
	static final File SDCARD = new File("/sdcard");
	static final File MNT_SDCARD = new File("/mnt/sdcard");
	static final File UDISK = new File("/udisk");
	static final File EXTSD = new File("/extsd");
	static final File APP_DATA = new File("/data/data/com.telvivik.debugreporter");

	private static final List<ActivityController<?>> sTabs = new ArrayList<ActivityController<?>>();

	private Host() {
	}

	/**
	 * Makes the device folders (the USB disk writable by the user tcpdump) and clears what
	 * outlives a test: the application's flags and the tabs an earlier test left.
	 */
	static void prepare() throws Exception {
		for (File dir : new File[] {SDCARD, MNT_SDCARD, UDISK, EXTSD, APP_DATA}) {
			dir.mkdirs();
		}
		new ProcessBuilder("chmod", "1777", UDISK.getPath()).start().waitFor();
		TcpDumpApplication.mDebugRepRunning = false;
		TcpDumpApplication.mDebugModeRunning = false;
		TcpDumpApplication.mPingRunning = false;
		TcpDumpApplication.mLogSystemLogRunning = false;
		TcpDumpApplication.mLogSystemDebugRunning = false;
		TcpDumpApplication.mMapIdsStrToInt.clear();
		sTabs.clear();
	}

	static void mount(File disk, boolean mounted) {
		ShadowEnvironment.setExternalStorageState(disk,
				mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED);
	}

	/**
	 * Tells the app, as the platform does, that the USB disk's state changed.
	 */
	static void mediaBroadcast(String action) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.fromFile(UDISK)));
		idle();
	}

	/**
	 * Launches the app as the launcher does.
	 */
	static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
	}

	static Intent launcher() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.telvivik.debugreporter");
	}

	/**
	 * Opens the tab at that index and builds its activity from the tab's content intent, as the tab
	 * host would.
	 */
	static <T extends Activity> T tab(MainActivity main, int index, Class<T> type) {
		TabHost tabHost = main.getTabHost();
		tabHost.setCurrentTab(index);
		Intent content = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
		ActivityController<T> controller = Robolectric.buildActivity(type, content).setup();
		sTabs.add(controller);
		idle();
		return controller.get();
	}

	/**
	 * Destroys the tabs' activities, as Android does when the app ends, so that their services let
	 * go of the device's monitor, which outlives a test.
	 */
	static void finishTabs() {
		for (ActivityController<?> controller : sTabs) {
			controller.pause().stop().destroy();
		}
		sTabs.clear();
		idle();
	}

	/**
	 * Picks the first location that the open list offers, then, in the file dialog opened there, the
	 * folder (when it is listed) and the sure button.
	 */
	static void pickFolder(File folder) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = fileList(files);
		for (int i = 0; i < list.getCount(); i++) {
			if (folder.getPath().equals(((Map<?, ?>) list.getItemAtPosition(i)).get("path"))) {
				list.performItemClick(null, i, i);
			}
		}
		files.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static ListView fileList(Dialog dialog) {
		return (ListView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, while the app's threads and processes work.
	 */
	static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
