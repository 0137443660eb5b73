/*
 * Shows a folder picker rooted at USB storage, or at the external SD card when USB isn't mounted.
 * With neither mounted, it finishes at once with a cancelled result.
 */
package com.telvivik.debugreporter;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

public class FilePickerActivity extends Activity {
	private static final String TAG = "FilePickerActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TcpDumpApplication app = (TcpDumpApplication) getApplicationContext();
		File dir = null;
		if (app.isMountUSB()) {
			dir = app.getUsbStorage();
		} else if (app.isMountExternalSDCard()){
			dir = app.getExternalSdcard();
		}
		
		if (dir != null) {
			FilePickerDialog dialog = new FilePickerDialog();
			Bundle args = new Bundle();
			args.putString(FilePickerDialog.KEY_ROOT, dir.getAbsolutePath());
			dialog.setArguments(args);
			dialog.show(getFragmentManager(), "filepicker");
		} else {
			Log.w(TAG, "finish, use default directory");
			// The cancelled result tells the caller to keep using its default directory.
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
}
