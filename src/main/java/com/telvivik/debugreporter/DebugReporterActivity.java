/*
 * Lets the user run a packet capture through the remote ITcpDumpService and logs each step as a
 * line in a TextView. One button cycles through start, stop and, after a reported stop, reset;
 * DumpCallback turns the service's events into the button label, mStopped and the shared
 * TcpDumpApplication.mDebugRepRunning flag. The service comes from TcpDumpService.getService in
 * onCreate, or later from onConnected once the application reports the binding. A path picked in
 * FilePickerActivity or OpenFileDialog goes to setCapturePath and then resetCapturePath. A media
 * broadcast receiver enables the button on a mount and disables it on the other media events.
 */
package com.telvivik.debugreporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvivik.config.ASEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DebugReporterActivity extends Activity implements TcpDumpApplication.OnBindListener{

    private static final String TAG = "DebugReporterActivity";

    private static final String LOCATION_NAME_SDCARD = "sdcard";
    private static final String LOCATION_NAME_UDISK = "udisk";
    private static final String MANAGE_EVENT_FILEPATH_SDCARD = "/mnt/sdcard/";
    /**
     * Evaluated once, when the class is loaded, from whatever USB storage directory ASEnvironment
     * reports at that time.
     */
    private static final String MANAGE_EVENT_FILEPATH_UDISK = ASEnvironment.getUsbStorageDirectory().getPath();

    private static final String KEY_FILE_PATH = "filepath";
    private static final String KEY_DIALOG_ID = "dialogId";
    /**
     * Serves both as the dialog id in onCreateDialog and as the request code for
     * FilePickerActivity.
     */
    private static final int DIALOG_FILE_SELECT = 0;
    public static final int SDCARD_POSITION = 0;
    public static final int UDISK_POSITION = 1;
    private static final int DIALOG_SYSTEM_LOG = 1;
    private static final int DIALOG_SYSTEM_DEBUG = 2;

    /**
     * Message codes understood by updateDumpMessage; each one picks the text for one appended
     * line.
     */
    private static final int DUMP_UPDATE_FILE_MESSAGE = 0;
    private static final int DUMP_START_MESSAGE = 1;
    private static final int DUMP_STOP_MESSAGE = 2;
    private static final int DUMP_SELECT_FOLDER = 3;
    private static final int DUMP_FOLDER_SELECTED = 4;
    private static final int DUMP_RESETED_MESSAGE = 5;

    /**
     * A single callback instance, so the object registered in addCallbackToService is the same one
     * unregistered in onDestroy.
     */
    private DumpCallback mCallback = new DumpCallback();
    private ITcpDumpService mService;
    private Button mButton;
    private TextView mText;
    /**
     * True once the user has chosen a capture path, so onConnected keeps that path instead of
     * restoring the default; pressing stop clears it.
     */
    private boolean mDumpFileSetted;
    /**
     * Set by the stop callback, so the next button press resets the path instead of starting a new
     * capture.
     */
    private boolean mStopped;
    /**
     * Set when back is pressed during a running capture so that the stop callback finishes this
     * activity; onStart clears it.
     */
    private boolean mMovedToBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_debug_reporter);

        final TcpDumpApplication app = (TcpDumpApplication) getApplicationContext();
        app.addBindListener(this);

        mButton = (Button) findViewById(R.id.button_start);
        mText = (TextView) findViewById(R.id.tcpdump_text);
        // The header line is written first, so every later message appears below it.
        mText.append(getString(R.string.dump_to_file_result));
        mText.append("\n");
        // Stays disabled until a service is available and USB storage is mounted.
        mButton.setEnabled(false);

        setupDumpButton();
        // The service may already be bound; if not, onConnected performs the same setup later.
        mService = TcpDumpService.getService(this);
        if (mService != null) {
            addCallbackToService();
            mButton.setEnabled(ASEnvironment.isUsbMounted());
            resetDefaultCapturePath();
        }

        registerReceiver();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick changes the path; the chosen value arrives in the "file" extra.
        if ( resultCode == RESULT_OK){
            final String file = data.getStringExtra("file");
            if (mService != null) {
                try {
                    mService.setCapturePath(file);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // The same setCapturePath, resetCapturePath and message sequence is used by the file
            // dialog callback in onCreateDialog.
            resetCapturePath();
            updateDumpMessage(DUMP_FOLDER_SELECTED);
            mDumpFileSetted = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMovedToBack = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeCallbackToService();

        final TcpDumpApplication app = (TcpDumpApplication) getApplicationContext();
        app.removeBindListener(this);

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; catching it lets onDestroy complete.
            unregisterReceiver(mMountServicesReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a back press while the capture runs is recorded; the key is still passed on to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (TcpDumpApplication.mDebugRepRunning)) {
            mMovedToBack = true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void setupDumpButton() {
        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // After a reported stop, the press only resets the path and the label, so a
                // finished capture is not restarted by that same press.
                if (mStopped) {
                    resetCapturePath();
                    updateDumpMessage(DUMP_RESETED_MESSAGE);
                    mButton.setText(R.string.tcpdump_start);
                    mStopped = false;
                } else {
                    try {
                        // Start or stop is chosen from the shared flag, which only the callbacks
                        // change, so the label switches when the service reports the change rather
                        // than on the click.
                        if (! TcpDumpApplication.mDebugRepRunning ) {
                            mService.start();
                        } else {
                            mService.stop();
                            mDumpFileSetted = false;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onConnected() {
        // Fetches the service again after binding and registers the callback; the button then
        // follows the USB mount state.
        mService = TcpDumpService.getService(this);
        addCallbackToService();
        mButton.setEnabled(ASEnvironment.isUsbMounted());
        // A path the user picked before a rebind is kept; otherwise the service's default is
        // restored.
        if (! mDumpFileSetted) {
            resetDefaultCapturePath();
        }
    }

    @Override
    public void onDisconnected() {
        // Dropping the reference also stops the mount receiver from enabling the button.
        mService = null;
        mButton.setEnabled(false);
    }


    private void addCallbackToService() {
        try {
            mService.addCallbacks(mCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void removeCallbackToService() {
        // Without a bound service there is no callback to remove.
        if (mService == null) {
            return;
        }
        try {
            mService.removeCallbacks(mCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void resetCapturePath() {
        try {
            mService.resetCapturePath();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void resetDefaultCapturePath() {
        try {
            mService.resetDefaultCapturePath();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private String getCapturePath() {
        String capturePath = "";
        try {
            // On RemoteException the empty string is returned, and it then appears as an empty
            // path in the messages.
            capturePath = mService.getCapturePath();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return capturePath;
    }

    /**
     * For example, "/mnt/sdcard/a.pcap" gives "/mnt/sdcard". A path without a parent, such as the
     * "" of a failed call, is returned as it is.
     */
    private String getCaptureDir(){
        String path = getCapturePath();
        File file = new File(path);
        File dir = file.getParentFile();
        return dir != null ? dir.getAbsolutePath() : path;
    }

    private void updateDumpMessage(int msg) {
        switch (msg) {
            case DUMP_UPDATE_FILE_MESSAGE:
                // For example, a capture path of /mnt/sdcard/a.pcap is inserted into the
                // dump_to_file format string.
                mText.append(String.format(getString(R.string.dump_to_file), getCapturePath()));
                break;

            case DUMP_START_MESSAGE:
                mText.append(getString(R.string.dump_started));
                break;

            case DUMP_STOP_MESSAGE:
                mText.append(getString(R.string.dump_stopped));
                break;

            case DUMP_SELECT_FOLDER:
                mText.append(getString(R.string.dump_select_dir));
                break;

            case DUMP_FOLDER_SELECTED:
                mText.append(String.format(getString(R.string.dump_selected_dir), getCaptureDir()));
                break;

            case DUMP_RESETED_MESSAGE:
                mText.append(getString(R.string.dump_reseted));
                break;

            // Unknown codes append only the newline below.
            default:
                break;
        }
        mText.append("\n");
    }

    /**
     * Receives the service's capture events and mirrors them in the button, the text log and the
     * shared running flag.
     */
    class DumpCallback extends ITcpDumpCallback.Stub {
        public void onTcpDumpStopped() throws RemoteException {
            TcpDumpApplication.mDebugRepRunning = false;
            mButton.setText(R.string.tcpdump_reset);
            // The stop line comes before the file line, so the log reads as stopped followed by
            // the capture path.
            updateDumpMessage(DUMP_STOP_MESSAGE);
            mStopped = true;
            updateDumpMessage(DUMP_UPDATE_FILE_MESSAGE);

            // Closes the activity when the user had pressed back while the capture ran.
            if (mMovedToBack){
                DebugReporterActivity.this.finish();
            }
        }

        public void onTcpDumpStarted() throws RemoteException {
            TcpDumpApplication.mDebugRepRunning = true;
            mButton.setText(R.string.tcpdump_stop);
            updateDumpMessage(DUMP_START_MESSAGE);
        }

        /**
         * Clears the running flag and restores the start label without setting mStopped, so the
         * next press tries a new start rather than a reset.
         */
        public void onTcpDumpError() throws RemoteException {
            TcpDumpApplication.mDebugRepRunning = false;
            mButton.setText(R.string.tcpdump_start);
        }

    }

    private void startFilePickerActivity() {
    	final TcpDumpApplication app = (TcpDumpApplication) getApplicationContext();

        // Does nothing when neither USB nor external SD storage is mounted; otherwise the result
        // arrives in onActivityResult.
        if (app.isMountUSB() || app.isMountExternalSDCard()) {
            updateDumpMessage(DUMP_SELECT_FOLDER);
            Intent intent = new Intent(this, FilePickerActivity.class);
            startActivityForResult(intent, DIALOG_FILE_SELECT);
        }
    }

    public void showFileSelectDialog(){
        final TcpDumpApplication app = (TcpDumpApplication) getApplicationContext();

        // Offers the single USB location; with no USB storage mounted, no dialog is shown.
        if (app.isMountUSB() ){
            String[] items = new String[] {LOCATION_NAME_UDISK};
            AlertDialog.Builder builder = new AlertDialog.Builder(DebugReporterActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            builder.setTitle(getString(R.string.select_file_location));
            builder.setItems(items,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle bundle = new Bundle();
                            bundle.putString(KEY_FILE_PATH, MANAGE_EVENT_FILEPATH_UDISK);
                            // Managed dialogs are created once per id and then reused, so the old
                            // one is removed to make onCreateDialog run again with the new start
                            // path.
                            removeDialog(DIALOG_FILE_SELECT);
                            showDialog(DIALOG_FILE_SELECT, bundle);
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
    }


    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        String file_path = "";
        int dialogId = -1;
        switch (id) {
            case DIALOG_FILE_SELECT:
                // args comes from showDialog in showFileSelectDialog and carries the folder the
                // dialog opens at.
                file_path = args.getString(KEY_FILE_PATH);
                dialogId = args.getInt(KEY_DIALOG_ID);

                OpenFileDialog fileDialog = new OpenFileDialog();
                // Entry names mapped to icons for OpenFileDialog, covering the root, the ".." and
                // "." entries and the empty name.
                Map<String, Integer> images = new HashMap<String, Integer>();
                images.put(fileDialog.getRoot(), R.drawable.filepicker_other_folder);
                images.put("..", R.drawable.filepicker_return);
                images.put(".", R.drawable.filepicker_other_folder);
                images.put("", R.drawable.filepicker_other_folder);
                dialog = fileDialog.createDialog(id, this, getString(R.string.file_dialog_title), new FileSelectCallback() {
                    @Override
                    public void onFileSelected(String filename) {
                        try {
                            // Same sequence as onActivityResult: hand the path to the service,
                            // reset, report, and remember that a path was chosen.
                            mService.setCapturePath(filename);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        resetCapturePath();
                        updateDumpMessage(DUMP_FOLDER_SELECTED);
                        mDumpFileSetted = true;
                    }
                }, null, images, file_path);
                break;

            default:
                dialog = null;
                break;
        }

        return dialog;
    }

    BroadcastReceiver mMountServicesReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "mMountServicesReceiver onReceive: action = " + action);
            // Any action other than ACTION_MEDIA_MOUNTED disables the button, for example
            // ACTION_MEDIA_EJECT.
            boolean enable = false;
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                enable = true;
            }

            // Without a bound service the button stays disabled whatever the media state.
            if (mService != null) {
                mButton.setEnabled(enable);
            }
        }
    };

    private void registerReceiver() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        iFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        iFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file URI as their data, so the filter needs this scheme to
        // match them.
        iFilter.addDataScheme("file");

        registerReceiver(mMountServicesReceiver, iFilter);
    }
}
