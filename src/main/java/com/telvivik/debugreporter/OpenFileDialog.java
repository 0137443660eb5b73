package com.telvivik.debugreporter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the file dialog of the tabs. It lists a folder: the root and ".." first, then its folders,
 * then its files. A click on a folder opens it, a click on a file hands its path to the callback and
 * closes, and the sure button hands over the open folder. Icons come from the images map, keyed by
 * the root, "..", "." for folders, a file's suffix, or "" for any other file.
 */
public class OpenFileDialog {

	private static final String ROOT = "/";
	private static final String PARENT = "..";
	private static final String FOLDER = ".";
	private static final String OTHER_FILE = "";
	private static final String KEY_IMG = "img";
	private static final String KEY_NAME = "name";
	private static final String KEY_PATH = "path";
	private static final String KEY_FOLDER = "folder";

	public String getRoot() {
		return ROOT;
	}

	/**
	 * The dialog opens at path. A null suffix lists every file; otherwise only the files ending with it.
	 */
	public Dialog createDialog(int id, Context context, String title, final FileSelectCallback callback,
			String suffix, Map<String, Integer> images, String path) {
		final FileSelectView view = new FileSelectView(context, callback, suffix, images);
		view.list(path);
		view.mDialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(view)
				.setPositiveButton(R.string.file_brower_dialog_sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onFileSelected(view.mPath);
					}
				})
				.setNegativeButton(R.string.file_brower_dialog_cancel, null)
				.create();
		return view.mDialog;
	}

	private static class FileSelectView extends ListView implements AdapterView.OnItemClickListener {
		private final FileSelectCallback mCallback;
		private final String mSuffix;
		private final Map<String, Integer> mImages;
		private List<Map<String, Object>> mEntries;
		private String mPath;
		private Dialog mDialog;

		FileSelectView(Context context, FileSelectCallback callback, String suffix, Map<String, Integer> images) {
			super(context);
			mCallback = callback;
			mSuffix = suffix;
			mImages = images;
			setOnItemClickListener(this);
		}

		/**
		 * Returns false, and keeps the list it had, when the folder can't be read (or is gone).
		 */
		boolean list(String path) {
			File dir = new File(path);
			File[] files = dir.listFiles();
			if (files == null) {
				return false;
			}
			Arrays.sort(files);
			List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
			entries.add(entry(ROOT, ROOT, mImages.get(ROOT), true));
			String parent = dir.getParent();
			entries.add(entry(PARENT, parent != null ? parent : ROOT, mImages.get(PARENT), true));
			List<Map<String, Object>> fileEntries = new ArrayList<Map<String, Object>>();
			for (File file : files) {
				String name = file.getName();
				if (file.isDirectory()) {
					entries.add(entry(name, file.getPath(), mImages.get(FOLDER), true));
				} else if (mSuffix == null || name.endsWith(mSuffix)) {
					Integer image = mImages.get(name.substring(name.lastIndexOf('.') + 1));
					fileEntries.add(entry(name, file.getPath(), image != null ? image : mImages.get(OTHER_FILE), false));
				}
			}
			entries.addAll(fileEntries);
			mEntries = entries;
			mPath = dir.getPath();
			setAdapter(new SimpleAdapter(getContext(), entries, R.layout.filedialogitem,
					new String[] {KEY_IMG, KEY_NAME, KEY_PATH},
					new int[] {R.id.filedialogitem_img, R.id.filedialogitem_name, R.id.filedialogitem_path}));
			return true;
		}

		private static Map<String, Object> entry(String name, String path, Integer image, boolean folder) {
			Map<String, Object> entry = new HashMap<String, Object>();
			entry.put(KEY_IMG, image);
			entry.put(KEY_NAME, name);
			entry.put(KEY_PATH, path);
			entry.put(KEY_FOLDER, folder);
			return entry;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Map<String, Object> entry = mEntries.get(position);
			String path = (String) entry.get(KEY_PATH);
			if (!(Boolean) entry.get(KEY_FOLDER)) {
				mCallback.onFileSelected(path);
				mDialog.dismiss();
			} else if (!list(path)) {
				Toast.makeText(getContext(), R.string.file_select_access_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
