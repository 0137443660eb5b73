/*
 * An Android screen that starts and stops two background jobs, a system log capture and a debug
 * run, both hosted by a bound LogService. A button press either opens a location picker that leads
 * into a file browser dialog, or asks the service to stop that job by its id. The chosen file name
 * goes to the service. The service reports back through a callback into onCommandEvent, which
 * re-enables buttons, flips labels and appends lines to the scrolling result view. mLogService
 * stays null until onServiceConnected runs.
 */
package com.telvivik.debugreporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvivik.config.ASEnvironment;

import java.util.HashMap;
import java.util.Map;

public class LogActivity extends Activity implements View.OnClickListener {

	public static final String TAG = "LogActivity";

	public TextView mTvShowResult;

	public Button mBtnSystemDebug;
	public Button mBtnSystemLog;

	private NotificationManager mNotificationManager;

	/**
	 * Matched exactly against debug messages in onCommandEvent; any other debug text is not shown.
	 */
	private static final String DEBUG_MSG_ERROR = "Debug:path error";
	private static final String DEBUG_MSG_FAILED = "Debug:failed";
	private static final String DEBUG_MSG_SUCCESS = "Debug:success";

	private final static String KEY_FILE_PATH = "filepath";
    private final static String KEY_DIALOG_ID = "dialogId";
    private final static String LOCATION_NAME_SDCARD = "sdcard";
    private final static String LOCATION_NAME_UDISK = "udisk";
    private final static String MANAGE_EVENT_FILEPATH_SDCARD = "/mnt/sdcard/";
    /**
     * Evaluated once, when the class is initialised, by asking ASEnvironment for the USB storage
     * directory.
     */
    private final static String MANAGE_EVENT_FILEPATH_UDISK = ASEnvironment
            .getUsbStorageDirectory().getPath();

    /**
     * Only DIALOG_FILE_SELECT is built by onCreateDialog; the other two ids travel in the bundle
     * to say which job the picked file should start.
     */
    private static final int DIALOG_FILE_SELECT = 0;
    private static final int DIALOG_SYSTEM_LOG = 1;
    private static final int DIALOG_SYSTEM_DEBUG = 2;

	/**
	 * These match indexes in the picker's item array, where udisk sits at index 1 only when a USB
	 * drive is mounted.
	 */
	public static final int SDCARD_POSITION = 0;
	public static final int UDISK_POSITION = 1;

	protected LogService mLogService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_log);
		setViews();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	public void setViews(){
		mTvShowResult = (TextView)findViewById(R.id.tv_log_show_result);
		mTvShowResult.setMovementMethod(ScrollingMovementMethod.getInstance());
		mBtnSystemDebug = (Button)findViewById(R.id.btn_log_system_debug);
		mBtnSystemLog = (Button)findViewById(R.id.btn_log_system_log);
		mBtnSystemDebug.setOnClickListener(this);
		mBtnSystemLog.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
		case R.id.btn_log_system_log:
			// The button label doubles as its state: the start label opens the picker, the stop
			// label stops the running job.
			String strLog = mBtnSystemLog.getText().toString();
			if (this.getString(R.string.tcpdump_start).equals(strLog)){
				showFileSelectDialog(DIALOG_SYSTEM_LOG);
			}else if (this.getString(R.string.tcpdump_stop).equals(strLog)){
				// Stays disabled until the service sends an event that enables it again.
				mBtnSystemLog.setEnabled(false);
				int id = TcpDumpApplication.mMapIdsStrToInt.get("syslog");
				mLogService.stopCommand(id);
			}
			break;
		case R.id.btn_log_system_debug:
			// Unlike the log label, this label is trimmed before comparison.
			String strDebug = mBtnSystemDebug.getText().toString().trim();
			if (this.getString(R.string.tcpdump_start).equals(strDebug)){
				showFileSelectDialog(DIALOG_SYSTEM_DEBUG);
			}else if (this.getString(R.string.tcpdump_stop).equals(strDebug)){
				mBtnSystemDebug.setEnabled(false);
				int id = TcpDumpApplication.mMapIdsStrToInt.get("debug");
				mLogService.stopCommand(id);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		// Bound through the application context, so onDestroy must unbind through that same
		// context.
		Intent intent = new Intent(this, LogService.class);
		getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		getApplicationContext().unbindService(conn);
		super.onDestroy();
	}

	public ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogService.LogLocalBinder ld = (LogService.LogLocalBinder)service;
			mLogService = ld.getService();
			// Every event the service raises is forwarded to onCommandEvent.
			mLogService.setOnCallBack(new LogService.LogOnCallBack() {
				@Override
				public void callBackCommandEvent(int event, int id, String args, int type) {
					onCommandEvent(event, id, args, type);
				}
			});
		}
	};

	public void showFileSelectDialog(final int dialogId){
		TcpDumpApplication app = (TcpDumpApplication)getApplicationContext();
		final String[] itemArr;
		if (app.isMountUSB()){
			itemArr = new String[]{LOCATION_NAME_SDCARD,LOCATION_NAME_UDISK};
		}else{
			itemArr = new String[]{LOCATION_NAME_SDCARD};
		}
		new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK)
		.setTitle(getString(R.string.select_file_location))
		.setItems(itemArr, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any choice other than index 1 falls back to the sdcard path.
				String path = MANAGE_EVENT_FILEPATH_SDCARD;
				if (which == UDISK_POSITION) {
					path = MANAGE_EVENT_FILEPATH_UDISK;
				}

				Log.e(TAG, "Select the file path = " + path);

				Bundle bundle = new Bundle();
				bundle.putString(KEY_FILE_PATH, path);
				bundle.putInt(KEY_DIALOG_ID, dialogId);

				// Managed dialogs are cached by id, and onCreateDialog runs only on the first
				// showDialog. Removing the dialog first forces a rebuild, so the new bundle's path
				// and dialogId are used instead of the previous ones.
				removeDialog(DIALOG_FILE_SELECT);
				showDialog(DIALOG_FILE_SELECT, bundle);
				dialog.dismiss();
			}
		}).show();
	}

	@Override
	protected Dialog onCreateDialog(int id, final Bundle args) {
		Dialog dialog = null;
		if (id == DIALOG_FILE_SELECT){
			// args is only non-null when the dialog is opened through showDialog with a bundle, as
			// the picker above does.
			String filePath = args.getString(KEY_FILE_PATH);
			final int dialogId = args.getInt(KEY_DIALOG_ID);
			final OpenFileDialog fileDialog = new OpenFileDialog();
			Map<String, Integer> images = new HashMap<String, Integer>();
			// 下面几句设置各文件类型的图标， 需要你先把图标添加到资源文件夹
			images.put(fileDialog.getRoot(), R.drawable.filepicker_other_folder);// 根目录图标
			images.put("..", R.drawable.filepicker_return);// 返回上一层的图标
			images.put(".", R.drawable.filepicker_other_folder);// 文件夹图标
			images.put("", R.drawable.filepicker_other_folder);// 其他类型文件的图标

			dialog = fileDialog.createDialog(id, this,
					getString(R.string.file_dialog_title),
					new FileSelectCallback() {
						@Override
						public void onFileSelected(String filename) {
							// The dialogId captured from the bundle decides whether the picked
							// file starts a log capture or a debug run.
							if (dialogId == DIALOG_SYSTEM_LOG) {
								mBtnSystemLog.setEnabled(false);
								mLogService.syslog(filename);
							}else if (dialogId == DIALOG_SYSTEM_DEBUG){
								mBtnSystemDebug.setEnabled(false);
								mLogService.debug(filename);
							}
						}
					}, null, images, filePath);
		}
		return dialog;
	}

	public void onCommandEvent(int event, int id, String args,int type){
		// Event 0 marks a job as started, 1 carries a message and 2 marks the end. For example, a
		// log job goes: 0 enables the log button with the stop label, 1 appends text, 2 restores
		// the start label.
		if (event == 0){
			if (LogService.TYPE_LOG == type){
				mBtnSystemLog.setEnabled(true);
				mBtnSystemLog.setText(getString(R.string.tcpdump_stop));
				mTvShowResult.append("\n["+getString(R.string.label_tabs_log)+"]:"+getString(R.string.tcpdump_start));
			}else if (LogService.TYPE_DEBUG == type){
				// The debug button stays disabled after start and gets no stop label. It is
				// enabled again only by event 2.
				mBtnSystemDebug.setEnabled(false);
				mTvShowResult.append("\n["+getString(R.string.label_tabs_debug)+"]:"+getString(R.string.tcpdump_start));
			}
		}else if (event == 1){
			if (LogService.TYPE_LOG == type){
				// Log messages are appended exactly as the service sent them.
				mTvShowResult.append("\n["+getString(R.string.label_tabs_log)+"]:"+args);
			}else if (LogService.TYPE_DEBUG == type){
				// Debug messages are mapped to localised strings, and unrecognised ones are
				// dropped.
				if (DEBUG_MSG_ERROR.equals(args)){
					mTvShowResult.append("\n["+getString(R.string.label_tabs_debug)+"]:"+getString(R.string.error_message_log_path_error));
				}else if (DEBUG_MSG_FAILED.equals(args)){
					mTvShowResult.append("\n["+getString(R.string.label_tabs_debug)+"]:"+getString(R.string.error_message_log_failed));
				}else if (DEBUG_MSG_SUCCESS.equals(args)){
					mTvShowResult.append("\n["+getString(R.string.label_tabs_debug)+"]:"+getString(R.string.error_message_log_success));
				}
			}
		}else if (event == 2){
			if (LogService.TYPE_LOG == type){
				mBtnSystemLog.setEnabled(true);
				mBtnSystemLog.setText(getString(R.string.tcpdump_start));
				mTvShowResult.append("\n["+getString(R.string.label_tabs_log)+"]:"+getString(R.string.tcpdump_end));
			}else if (LogService.TYPE_DEBUG == type){
				mBtnSystemDebug.setEnabled(true);
				mTvShowResult.append("\n["+getString(R.string.label_tabs_debug)+"]:"+getString(R.string.tcpdump_end));
			}
		}
	}
}
