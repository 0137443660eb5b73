package com.telvivik.debugreporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileUtils;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Has no layout of its own; it only hosts the confirmation dialog, which finishes this activity
 * when dismissed.
 */
public class ConfirmSendEmailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DialogFragment dialog = new ConfirmEmailDialog();
		dialog.show(getFragmentManager(), "dialog");
	}

	public static class ConfirmEmailDialog extends  DialogFragment {

		private ITcpDumpService mService;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mService = TcpDumpService.getService(getActivity());
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.send_mail_title);
			builder.setMessage(R.string.send_mail_text);
			builder.setPositiveButton(R.string.send_mail_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendMailToUs();
				}
			});
			builder.setNegativeButton(R.string.send_mail_cancel, null);
			return builder.create();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// getActivity() is null once the fragment is detached. Confirming and cancelling both
			// close the host here.
			if (getActivity() != null) {
				getActivity().finish();
			}
		}

		private void sendMailToUs() {
			String path = "";
			// If the service call fails, path stays empty and the mail goes without the capture.
			try {
				path = mService.getCapturePath();
			} catch (Exception e) {
				e.printStackTrace();
			}

			File procFile = new File(getString(R.string.config_other_attachment));

			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[]{getString(R.string.config_default_support_email)});
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_text));
			intent.setType("application/file");
			ArrayList<Uri> uriList = new ArrayList<Uri>();

			// The capture file is the first stream, when its path is known. The extra attachment is
			// added only if it exists and could be copied.
			if (!TextUtils.isEmpty(path)) {
				uriList.add(Uri.parse("file://" + path));
			}

			if (procFile.exists()) {
				// Copy the extra attachment to shared storage so the mail app can read it
				File destProcFile = new File("/sdcard/" + procFile.getName());
				// A failed copy leaves no file to attach.
				if (FileUtils.copyFile(procFile, destProcFile)) {
					uriList.add(Uri.parse("file://" + destProcFile.getAbsolutePath()));
				}
			}

			// ACTION_SEND_MULTIPLE reads EXTRA_STREAM as an ArrayList of Uris, not a single Uri.
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
			// The chooser lets the user pick which app sends the mail.
			startActivity(Intent.createChooser(intent, getString(R.string.notify_email_title)));
		}
	}

}
