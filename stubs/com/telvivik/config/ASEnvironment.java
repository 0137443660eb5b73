/*
 * Stand-in for the device firmware's com.telvivik.config.ASEnvironment, which knows the mount state
 * of the set-top box's USB disk and external SD card. Here the USB disk is the folder /udisk and
 * the SD card the folder /extsd, and a volume's state is what the platform says of that folder.
 */
package com.telvivik.config;

import android.os.Environment;

import java.io.File;

public class ASEnvironment {
	private static final File USB_STORAGE_DIRECTORY = new File("/udisk");
	private static final File EXTERNAL_SDCARD_STORAGE_DIRECTORY = new File("/extsd");

	public static boolean isUsbMounted() {
		return Environment.MEDIA_MOUNTED.equals(getUsbStorageState());
	}

	public static boolean isExternalSdcardMounted() {
		return Environment.MEDIA_MOUNTED.equals(getExternalSdcardStorageState());
	}

	public static String getUsbStorageState() {
		return getStorageState(USB_STORAGE_DIRECTORY);
	}

	public static File getUsbStorageDirectory() {
		return USB_STORAGE_DIRECTORY;
	}

	public static String getExternalSdcardStorageState() {
		return getStorageState(EXTERNAL_SDCARD_STORAGE_DIRECTORY);
	}

	public static File getExternalSdcardStorageDirectory() {
		return EXTERNAL_SDCARD_STORAGE_DIRECTORY;
	}

	/**
	 * Never null: a folder the platform knows nothing of is in the unknown state.
	 */
	private static String getStorageState(File directory) {
		String state = Environment.getExternalStorageState(directory);
		return state != null ? state : Environment.MEDIA_UNKNOWN;
	}
}
