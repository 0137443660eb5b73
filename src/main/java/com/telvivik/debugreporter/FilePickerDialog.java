/*
 * Lets the user browse folders below a root path passed in the arguments and return the folder on
 * screen. onCreate sets the root and current folder, and onStart lists that folder once the dialog
 * exists. Tapping a folder row moves down through listFiles, and Back moves up. OK stores the
 * current folder's path as the host activity's result, and any dismissal finishes the host
 * activity.
 */
package com.telvivik.debugreporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;

public class FilePickerDialog extends DialogFragment {
	
	/**
	 * Argument key for the root folder's absolute path. onCreate needs it, since new File throws
	 * on a null path.
	 */
	public static final String KEY_ROOT = "root";
	
	/**
	 * Result extra key under which the chosen folder's absolute path is returned.
	 */
	public static final String EXTRA_RESULT_FILE = "file";
	
	private File mRootDir;
	
	/**
	 * The folder being shown. Only listFiles changes it, and only once the dialog exists, and OK
	 * returns it.
	 */
	private File mCurrentDir;
	
	private FileAdapter mAdapter;
	
	/**
	 * Accepts every entry, so files are listed too, though only folders can be opened.
	 */
	private FileFilter mDirFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return true;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String rootPath = getArguments().getString(KEY_ROOT);
		mRootDir = new File(rootPath);
		mCurrentDir = mRootDir;
		mAdapter = new FileAdapter(getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
		// The dialog exists from here on, so the folder can be listed.
		listFiles(mCurrentDir);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mRootDir.getAbsolutePath());
		// There is no item listener here, because each row view handles its own clicks through the
		// adapter's onClick.
		builder.setAdapter(mAdapter, null);
		builder.setPositiveButton(R.string.file_picker_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResultIntent(mCurrentDir);
			}
		});
		builder.setNegativeButton(R.string.file_picker_cancel, null);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				Log.i("Backup", "onKey keyCode = " + keyCode);
		        boolean handled = false;

		        if (event.getAction() == KeyEvent.ACTION_DOWN) {
		            switch (keyCode) {
		                // Back climbs one folder instead of closing, and closes only at the root.
		                case KeyEvent.KEYCODE_BACK:
		                	back();
		                    handled = true;
		                    break;
		            }
		        }
		        return handled;
			}
		});
		builder.setNegativeButton(R.string.send_mail_cancel, null);
		return builder.create();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A cancelled dialog leaves the host activity with a cancelled result.
		getActivity().setResult(Activity.RESULT_CANCELED);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (getActivity() != null) {
			getActivity().finish();
		}
	}

	/**
	 * Moves to the parent folder. At the root, or when there is no parent, it closes the dialog
	 * without returning a folder.
	 */
	private void back() {
		File dir = null;
		if (!mRootDir.equals(mCurrentDir)) {
			dir = mCurrentDir.getParentFile();
		}
		
		if (dir != null) {
			listFiles(dir);
		} else {
			dismiss();
		}
	}
	
	/**
	 * Fills the adapter and makes dir current, but does nothing before the dialog exists.
	 * listFiles returns null for an unreadable folder, which the adapter shows as empty.
	 */
	private void listFiles(File dir) {
		File[] files = dir.listFiles(mDirFilter);
		AlertDialog dialog =(AlertDialog) getDialog();
		if (dialog != null) {
			dialog.setMessage("");
			mAdapter.setFiles(files);
			mAdapter.notifyDataSetChanged();
			dialog.setTitle(dir.getAbsolutePath());
			mCurrentDir = dir;
		}
	}
	
	/**
	 * The AlertDialog button then dismisses the dialog, so onDismiss finishes the activity and
	 * delivers this result.
	 */
	private void setResultIntent(File file) {
		Intent data = new Intent();
		data.putExtra(EXTRA_RESULT_FILE, file.getAbsolutePath());
		getActivity().setResult(Activity.RESULT_OK, data);
	}

	private class FileAdapter extends BaseAdapter implements View.OnClickListener {

		private Context mContext;
		private File[] mFiles;
		
		public FileAdapter(Context context) {
			mContext = context;
		}
		
		public void setFiles(File[] files) {
			mFiles = files;
		}
		
		@Override
		public int getCount() {
			// A null array, from no listing yet or an unreadable folder, counts as zero rows.
			return mFiles == null ? 0 : mFiles.length;
		}

		@Override
		public Object getItem(int position) {
			return mFiles == null ? null : mFiles[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = View.inflate(mContext, R.layout.file_list_item_layout, null);
			}
			
			ImageView image = (ImageView) view.findViewById(R.id.image_file_type);
			TextView text = (TextView) view.findViewById(R.id.text_file_name);
			
			File file = mFiles[position];
			if (file.isDirectory()) {
				image.setImageResource(R.drawable.filepicker_folder);
			} else {
				image.setImageResource(R.drawable.filepicker_file);
			}
			text.setText(file.getName());
			// The row keeps its File so that onClick knows which entry was tapped.
			view.setTag(file);
			view.setOnClickListener(this);
			
			return view;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		
		@Override
		public void onClick(View v) {
			// Only folders open, so tapping a file does nothing.
			File file = (File) v.getTag();
			if (file.isDirectory()) {
				listFiles(file);
			}
		}
	}
}
