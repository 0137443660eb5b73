package com.telvivik.debugreporter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * The start command (mvn -q -Pstart test), not a test: it makes the device folders, does what
 * Android does when the user launches the app, and prints the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.prepare();
		// The USB disk's folder is there: it is plugged in. The sizes are this machine's.
		Host.mount(Host.UDISK, true);
		for (File disk : new File[] {Host.SDCARD, Host.UDISK}) {
			ShadowStatFs.registerStats(disk, (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
					(int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
		}
		MainActivity main = Host.launch();
		TabHost tabHost = main.getTabHost();
		int open = tabHost.getCurrentTab();
		StringBuilder screen = new StringBuilder("Tabs:");
		// Robolectric's tab host keeps the tabs without their views: read each tab's indicator.
		for (int i = 0; ; i++) {
			tabHost.setCurrentTab(i);
			if (tabHost.getCurrentTabTag() == null) {
				break;
			}
			screen.append(i == 0 ? " " : " | ").append(label(tabHost));
		}
		tabHost.setCurrentTab(open);
		screen.append("\nOpen tab: ").append(label(tabHost)).append('\n');
		Activity tab = Host.tab(main, open, DebugModeActivity.class);
		texts(tab.getWindow().getDecorView(), screen);
		System.out.println(screen);
		Host.finishTabs();
	}

	private static String label(TabHost tabHost) {
		return shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getIndicatorLabel();
	}

	private static void texts(View view, StringBuilder screen) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			screen.append("  ").append(((TextView) view).getText());
			if (view instanceof CompoundButton) {
				screen.append(((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
			} else if (!view.isEnabled()) {
				screen.append(" (disabled)");
			}
			screen.append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), screen);
			}
		}
	}
}
