/*
 * Checks FilePickerActivity, which offers a folder on a mounted disk and returns the chosen path
 * as its result, and OpenFileDialog, which lists a folder and hands a chosen file to a callback.
 * Each test sets up the device folders with Host.prepare and sets the disks' mount state before it
 * builds an activity.
 */
package com.telvivik.debugreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FileDialogsTest {

	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	@Test
	public void filePickerReturnsTheFolderItHasOpen() {
		Host.mount(Host.UDISK, true);
		File picked = new File(Host.UDISK, "picked");
		// The folder must exist to be listed.
		picked.mkdirs();
		FilePickerActivity activity = Robolectric.buildActivity(FilePickerActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		// This picker's list items are File objects; clicking the matching row opens that folder,
		// and the dialog's title then shows it.
		for (int i = 0; i < list.getCount(); i++) {
			if (picked.equals(list.getItemAtPosition(i))) {
				list.getAdapter().getView(i, null, list).performClick();
			}
		}
		assertEquals(picked.getPath(), shadowOf(dialog).getTitle());

		// Pressing the positive button returns the open folder as EXTRA_RESULT_FILE with RESULT_OK
		// and finishes the activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(picked.getPath(), shadowOf(activity).getResultIntent().getStringExtra(FilePickerDialog.EXTRA_RESULT_FILE));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void filePickerWithoutADiskCancels() {
		Host.mount(Host.UDISK, false);
		Host.mount(Host.EXTSD, false);
		// With both disks unmounted there is nothing to offer, so the activity cancels at once.
		FilePickerActivity activity = Robolectric.buildActivity(FilePickerActivity.class).setup().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void openFileDialogListsOpensAndChooses() throws Exception {
		File folder = new File(Host.UDISK, "rules");
		File gone = new File(folder, "gone");
		gone.mkdirs();
		File file = new File(folder, "a.txt");
		// The folder holds one subfolder and one empty file; the listing gives "/" and "..", then
		// folders, then files.
		new FileWriter(file).close();
		Map<String, Integer> images = new HashMap<String, Integer>();
		images.put("/", R.drawable.filepicker_other_folder);
		images.put("..", R.drawable.filepicker_return);
		images.put(".", R.drawable.filepicker_folder);
		// No "txt" key is present, so a.txt must fall back to the "" icon.
		images.put("", R.drawable.filepicker_file);
		List<String> chosen = new ArrayList<String>();
		// The ping activity serves only as a context for the dialog.
		Activity activity = Robolectric.buildActivity(PingActivity.class).setup().get();
		// The callback adds each chosen path to the list; a null suffix lets every file through.
		Dialog dialog = new OpenFileDialog().createDialog(0, activity, "files", chosen::add, null, images, folder.getPath());
		dialog.show();
		ListView list = Host.fileList(dialog);
		assertEquals(Arrays.asList("/", "..", "gone", "a.txt"), column(list, "name"));
		assertEquals(Arrays.asList(R.drawable.filepicker_other_folder, R.drawable.filepicker_return,
				R.drawable.filepicker_folder, R.drawable.filepicker_file), column(list, "img"));

		// Once gone is deleted, listing it fails at the click on row 2; the toast shows, and the
		// old rows stay in place.
		gone.delete();
		list.performItemClick(null, 2, 2);
		assertEquals("This folder cannot be read", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("/", "..", "gone", "a.txt"), column(list, "name"));

		// Row 1 is "..", which opens the USB disk, where the folder is listed again.
		list.performItemClick(null, 1, 1);
		assertTrue(column(list, "path").contains(folder.getPath()));
		// Opens the folder again, then clicks the file; the callback gets the file's path and the
		// dialog closes.
		list.performItemClick(null, column(list, "path").indexOf(folder.getPath()), 0);
		list.performItemClick(null, column(list, "name").indexOf("a.txt"), 0);
		assertEquals(Arrays.asList(file.getPath()), chosen);
		assertFalse(dialog.isShowing());
	}

	/**
	 * Reads one key out of each row's map, in list order.
	 */
	private static List<Object> column(ListView list, String key) {
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++) {
			values.add(((Map<?, ?>) list.getItemAtPosition(i)).get(key));
		}
		return values;
	}
}
