/*
 * Screen that controls a debug-trace mode. It shows total and free space for internal storage, the
 * USB disk and the external SD card, turns tracing on at a chosen location, exports the trace to
 * the USB disk and deletes it. Commands go as strings through debug() on a bound LogService, and
 * the service reports start and end events back through onCommandEvent, which drives the progress
 * and message dialogs. The flags mEnableBootLog, mExistsDebugFile and mEnableUdisk are shared
 * state. They are rebuilt from the sys.debugmode property, the debug folder under mPath and the
 * media broadcasts, and they decide which buttons are enabled. mLogService stays null until the
 * binding made in onStart connects.
 */
package com.telvivik.debugreporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.os.SystemProperties;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telvivik.config.ASEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DebugModeActivity extends Activity implements View.OnClickListener ,
CompoundButton.OnCheckedChangeListener
{
  private static final String TAG = "DebugModeActivity";
  
  private static final String PACKAGE_NAME            = "com.telvivik.debugmode";
  /**
   * File whose lines, joined, give the folder where the trace was last written; readDebugPath
   * reads it into mPath.
   */
  private static final String DEBUG_MODE_FILE_NAME    = "/data/data/com.telvivik.debugreporter/debugpath";
  private static final String KEY_DIALOG_ID           = "dialogId";
  private static final String KEY_FILE_PATH           = "filepath";
  private static final String LOCATION_NAME_UDISK     = "udisk";
  private static final String LOCATION_NAME_EXTSD     = "extsd";
  private static final String LOCATION_NAME_SDCARD    = "sdcard";
  private static final String MANAGE_EVENT_FILEPATH_UDISK  = "/udisk";
  private static final String MANAGE_EVENT_FILEPATH_EXTSD  = "/extsd";
  private static final String MANAGE_EVENT_FILEPATH_SDCARD = "/sdcard";
  /**
   * Broadcast carrying a boolean "enableDebugMode" extra; debugModeSwitch sends it and
   * mDebugStateReceiver uses it to refresh the checkbox, buttons and note.
   */
  private static final String ACTION_DEBUG_MODE_STATE = "com.telvivik.debugmode.DEBUG_MODE_STATE";
  /**
   * Substrings searched for in the message text of service events by onCommandEvent to tell which
   * command an event belongs to.
   */
  private static final String DEBUG_MSG_DISABLE       = "-d | --disable";
  private static final String DEBUG_MSG_EXPORT        = "-p | --export";
  private static final String DEBUG_MSG_STORAGE       = "storage";
  private static final String DEBUG_MSG_STORAGE_LOW       = "is insuffcient";
  
  private static final String EXPORT_DEBUG_TRACE_BEGIN  = "export_debug_trace begin";
  private static final String EXPORT_DEBUG_TRACE_END    = "export_debug_trace end";
  
  private static final String DEBUG_MODE_NAME         = "com.telvivik.debugmode.DebugModeService";
  /**
   * Kinds passed to showDialog and showFileSelectDialog; in showDialog only TYPE_DELETE_DEBUG_FILE
   * adds a Cancel button, and only it and TYPE_UDISK_EXPORT_SUCESS let OK delete the trace.
   */
  private static final int TYPE_ASK_FILE_SELECT       = 0;
  private static final int TYPE_UDISK_PLUG_IN         = 1;
  private static final int TYPE_UDISK_PLUG_OUT        = 2;
  private static final int TYPE_UDISK_EXPORT_SUCESS   = 3;
  private static final int TYPE_DELETE_DEBUG_FILE     = 4;

  
  // for service
  protected LogService mLogService;
  private Button       mExportBtn;
  private Button       mClearBtn;
  private CheckBox     mEnableBootLogCheckBox;
  /**
   * Created while the activity is constructed on the main thread, so posted work runs on the UI
   * thread; used for the delayed re-check after enabling and for file observer events.
   */
  private Handler      mHandler                = new Handler();
  private ProgressDialog mExportDialog;
  private Dialog mDialog;
  private String       mSdcardAvailableSize;
  private String       mExtsdAvailableSize;
  private String       mUsbAvailableSize;
  private TextView     mUsbTotalTextView;
  private TextView     mUsbAvailableTextView;
  
  private FileObserver  mSdcardFileObserver;
  private FileObserver  mUdiskFileObserver;
  
  /**
   * True while a mounted USB disk is assumed; every export-button rule requires it.
   */
  private boolean       mEnableUdisk;
  private boolean       mEnableBootLog;
  private boolean       mIsMemoryLow;
  private boolean       mExportSucess;
  private boolean       mExistsDebugFile;
  
  /**
   * Root folder of the trace; checkDebugModeFile appends "/debug/" to it. If it is null, the
   * concatenation gives "null/debug/" and the check reports false.
   */
  private String        mPath;
  private TextView      mNoteTextView;
  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.tab_debug_mode );
    
    // mPath must be loaded first, because checkDebugModeFile builds its path from it.
    mPath = readDebugPath();
    mExistsDebugFile = checkDebugModeFile();
    Log.d( TAG , "onCreate: mExistsDebugFile = " + mExistsDebugFile + ",mPath = " + mPath);
    
    TcpDumpApplication app = (TcpDumpApplication) getApplicationContext();
    mEnableUdisk    = app.isMountUSB();
    // setViews reads mExistsDebugFile and mEnableUdisk, so it runs after both are set.
    setViews();
    registerReceiver();
    // add an observer for sdcard
    mSdcardFileObserver = new DebugFileObserver(MANAGE_EVENT_FILEPATH_SDCARD); 
    mSdcardFileObserver.startWatching();  //start Monitoring
    
    // add an observer for udisk
    mUdiskFileObserver = new DebugFileObserver(MANAGE_EVENT_FILEPATH_UDISK); 
    mUdiskFileObserver.startWatching();  //start Monitoring
  }

  public void setViews()
  {
    mEnableBootLogCheckBox = ( CheckBox ) findViewById( R.id.checkbox_enable_boot_log );
    // A value of sys.debugmode above 0 means tracing is on; an unset property reads as 0, so
    // tracing counts as off.
    mEnableBootLog = ( SystemProperties.getInt( "sys.debugmode" , 0 ) ) > 0;
    mEnableBootLogCheckBox.setChecked( mEnableBootLog );
    mEnableBootLogCheckBox.setOnClickListener( this );

    // export button
    mExportBtn = ( Button ) findViewById( R.id.btn_export );
    // Export needs something to export (the folder exists or tracing is running) and a mounted USB
    // disk; e.g. folder present but no USB disk gives disabled.
    mExportBtn.setEnabled( (mExistsDebugFile || mEnableBootLog) && mEnableUdisk );
    mExportBtn.setOnClickListener(this);
    
    // clear button
    mClearBtn = (Button) findViewById(R.id.btn_clear);
    // Clear is offered only while tracing is off and the debug folder exists.
    mClearBtn.setEnabled( !mEnableBootLog && mExistsDebugFile );
    mClearBtn.setOnClickListener(this);

    // note
    mNoteTextView = (TextView)findViewById(R.id.note);
    updateNoteViews(mEnableBootLog);
    
    
    // get available space and total space   
    TextView sdcardTotalTextView     = ( TextView ) findViewById( R.id.internal_total );
    TextView sdcardAvailableTextView = ( TextView ) findViewById( R.id.internal_available );
    TextView extsdTotalTextView      = ( TextView ) findViewById( R.id.sdcard_total );
    TextView extsdAvailableTextView  = ( TextView ) findViewById( R.id.sdcard_available );
    mUsbTotalTextView       = ( TextView ) findViewById( R.id.usb_total );
    mUsbAvailableTextView   = ( TextView ) findViewById( R.id.usb_available );
    
    String sdcardTotalSize = getTotalSize( MANAGE_EVENT_FILEPATH_SDCARD );
    mSdcardAvailableSize = getAvailableSize( MANAGE_EVENT_FILEPATH_SDCARD );

    sdcardTotalTextView.setText( sdcardTotalSize );
    sdcardAvailableTextView.setText( mSdcardAvailableSize );
    
    // StatFs is queried only for volumes reported as mounted; otherwise the whole row is hidden.
    if ( ASEnvironment.isUsbMounted() )
    {
      String usbTotalSize = getTotalSize( MANAGE_EVENT_FILEPATH_UDISK );
      mUsbAvailableSize = getAvailableSize( MANAGE_EVENT_FILEPATH_UDISK );
      mUsbTotalTextView.setText( usbTotalSize );
      mUsbAvailableTextView.setText( mUsbAvailableSize );
    }
    else
    {
      findViewById( R.id.usb_memory ).setVisibility( View.GONE );
    }
    
    if ( ASEnvironment.isExternalSdcardMounted() )
    {
      String extsdTotalSize = getTotalSize( MANAGE_EVENT_FILEPATH_EXTSD );
      mExtsdAvailableSize = getAvailableSize( MANAGE_EVENT_FILEPATH_EXTSD );
      extsdTotalTextView.setText( extsdTotalSize );
      extsdAvailableTextView.setText( mExtsdAvailableSize );
    }
    else
    {
      findViewById( R.id.sdcard_memory ).setVisibility( View.GONE );
    }
  }

  public void updateNoteViews(boolean enable){
    
    String note=null;    
    if(enable){
      note = getResources().getString(R.string.low_memory_on);          
    }else{
      note = getResources().getString(R.string.low_memory_off);
    }
    
    SpannableStringBuilder  style = new SpannableStringBuilder(note);  
    // Colours the text before the first colon red and the rest, from the colon on, gray; e.g.
    // "Note: text" gives "Note" in red and ": text" in gray. The resource string must contain a
    // colon, or indexOf returns -1 and setSpan throws.
    style.setSpan(new ForegroundColorSpan(Color.RED),0,note.indexOf(":"),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);  
    style.setSpan(new ForegroundColorSpan(Color.GRAY),note.indexOf(":"),note.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);    
    mNoteTextView.setText(style);  
  }
  
  private String getTotalSize( String path )
  {
    StatFs sf = new StatFs( path );
    long blockSize = sf.getBlockSize();
    long blockCount = sf.getBlockCount();
    // Both factors are long, so the byte count does not overflow; e.g. 4096-byte blocks ×
    // 1,000,000 blocks = 4,096,000,000 bytes before formatting.
    return Formatter.formatFileSize( this , blockSize * blockCount );
  }

  private String getAvailableSize( String path )
  {
    StatFs sf = new StatFs( path );
    long blockSize = sf.getBlockSize();
    long availCount = sf.getAvailableBlocks();
    // Counts only blocks available to applications, multiplied by the block size, as bytes.
    return Formatter.formatFileSize( this , blockSize * availCount );
  }

  @Override
  public void onCheckedChanged( CompoundButton buttonView , boolean isChecked )
  {
  }

  private void debugModeSwitch( boolean isChecked )
  {

    Log.d( TAG , "debugModeSwitch mPath = " + mPath );
    // Explicit intent naming the DebugModeService class in the package PACKAGE_NAME; the same
    // intent is used to start or stop it.
    final Intent service = new Intent();
    service.setClassName( PACKAGE_NAME , DEBUG_MODE_NAME );

    // Nothing happens until the LogService binding has connected.
    if ( mLogService != null )
    {
      mEnableBootLog = isChecked;
      if ( isChecked )
      {
        // After sending "-e", it waits one second and then re-reads the property. Starting the
        // service and the broadcast value follow that re-read value, not isChecked, so a failed
        // enable broadcasts false.
        mLogService.debug( "-e" );
        mHandler.postDelayed( new Runnable() {
          @Override
          public void run()
          {
            // Clears every pending post on mHandler, so other queued runnables, including earlier
            // delayed checks, are dropped.
            mHandler.removeCallbacksAndMessages( null );
            
            mEnableBootLog = ( SystemProperties.getInt( "sys.debugmode" , 0 ) ) > 0;
            if ( mEnableBootLog )
            {
              startService( service );
            }
            
            Intent intent = new Intent( ACTION_DEBUG_MODE_STATE );
            intent.putExtra( "enableDebugMode" , mEnableBootLog );
            sendBroadcast( intent );
          }
        } , 1 * 1000 );
      }
      else
      {
        // The disable path is immediate: it sends "-d", stops the service and broadcasts false
        // without re-reading the property.
        mLogService.debug( "-d" );
        stopService( service );
        Intent intent = new Intent( ACTION_DEBUG_MODE_STATE );
        intent.putExtra( "enableDebugMode" , false );
        sendBroadcast( intent );
      }
    }
  }
  
  private boolean isMemoryLow(String path){
    
    boolean result=false;
    // A null path returns false without querying StatFs.
    if(path == null){
      return result;
    }
    
    StatFs sf = new StatFs( path );
    long blockSize = sf.getBlockSize();
    long blockCount = sf.getBlockCount();
    long availCount = sf.getAvailableBlocks();
    
    if(blockCount<0){
      return false;
    }
    
    if(( int ) availCount < 200 * 1024 * 1024){
      return true;
    }else{
      return result;
    }
  }
  
  /**
   * Runs when a service start event mentions insufficient storage. It stops the trace service,
   * unchecks the box and re-evaluates export from the folder check and the USB flag.
   */
  private void handleMemoryLow(String msg){
    
    
    final Intent service = new Intent();
    service.setClassName( PACKAGE_NAME , DEBUG_MODE_NAME );
    // stop the debug service
    stopService( service );
    
    mExistsDebugFile = checkDebugModeFile();
    
    mEnableBootLogCheckBox.setChecked( false );

    
    
    mExportBtn.setEnabled( mExistsDebugFile && mEnableUdisk );
           
    // The toast appears only when the message also contains "storage"; its text is a
    // framework-internal string resource.
    if(msg.contains(DEBUG_MSG_STORAGE)){
      Toast.makeText( DebugModeActivity.this , com.android.internal.R.string.low_internal_storage_view_text,Toast.LENGTH_SHORT ).show();
    }
  }
  
  @Override
  public void onClick( View v )
  {
    if ( v.getId() == R.id.btn_export )
    {
      // The picker is only shown here; the folder check and button update run at once, not after
      // any export finishes.
      showFileSelectDialog( TYPE_ASK_FILE_SELECT );
      mExistsDebugFile = checkDebugModeFile(); 
      mExportBtn.setEnabled( mExistsDebugFile && mEnableUdisk );
    }
    else if(v.getId() == R.id.btn_clear){
      // delete the debug file
      showDialog(getResources().getString(R.string.delete_debug_file), TYPE_DELETE_DEBUG_FILE);
    }
    else if ( v.getId() == R.id.checkbox_enable_boot_log )
    {
      // The property is read before acting and passed inverted. With sys.debugmode 0 the dialog
      // gets true, so picking a location enables tracing. With 1 it gets false, so picking a
      // location switches tracing off.
      mEnableBootLog = ( SystemProperties.getInt( "sys.debugmode" , 0 ) ) > 0;
      if ( mEnableBootLogCheckBox.isChecked() )
      {
        // show select the debug file dialog
        showSelectDebugLocationDialog(!mEnableBootLog);
      }
      else
      {
        // disable the debug
        debugModeSwitch( false );
      }
      mExistsDebugFile = checkDebugModeFile();
      mExportBtn.setEnabled( mExistsDebugFile && mEnableUdisk );
    }
  }

  public void onCommandEvent(int event, int id, final String msg, int type) {
      Log.d(TAG, "onCommandEvent: event = " + event + " id = " + id + 
              " args = " + msg + " type= " + type);
      // Only debug-type events matter; event 1 marks a command start and event 2 its end.
      if (LogService.TYPE_DEBUG == type) {
          if (event == 1) {
              if (msg.contains(DEBUG_MSG_EXPORT)) {
                  showProgressDialog(getString(R.string.deblug_boot_log_export_progress));
                  // Set when an export starts, so the next end event shows the success dialog once
                  // and then resets the flag.
                  mExportSucess = true;
              }
              else if(msg.contains( DEBUG_MSG_DISABLE)){
                  showProgressDialog(getString(R.string.debug_mode_end));
              }
              else if(msg.contains( DEBUG_MSG_STORAGE_LOW)){
                  handleMemoryLow(msg);
              }
          }
          else if (event == 2) { // event_end
              // Closes both the progress dialog and any message dialog before the success dialog
              // is built.
              hideDialog();
              if (mExportSucess) {
                  showDialog(getString(R.string.deblug_boot_log_export_sucess),TYPE_UDISK_EXPORT_SUCESS);
                  mExportSucess=false;
              }
          }
      }
  }

  private String readDebugPath()
  {
    // Falls back to the current mPath when the file is absent.
    String path = mPath;

    StringBuffer sb = new StringBuffer();
    File testFile = new File( DEBUG_MODE_FILE_NAME );
    if ( testFile.exists() )
    {
      try
      {
        FileReader fr = new FileReader( testFile );
        BufferedReader bf = new BufferedReader( fr );
        String str;

        
        // Lines are appended with no separator, so a file of "/sd" and "card" yields "/sdcard". On
        // an IOException, whatever was read so far still becomes the path.
        while ( (str = bf.readLine()) != null )
        {
          sb.append( str );
        }
        bf.close();

      }
      catch ( IOException e )
      {
        e.printStackTrace();
      }
      path = sb.toString();
    }

    return path;
  }
  
  private boolean checkDebugModeFile()
  {
    boolean isExists = false;
    String path = mPath + "/debug/";
    
    Log.d( TAG , "checkDebugModeFile path = " + path );
    try
    {
      File debugFilePath = new File( path );
      isExists = debugFilePath.exists();
      
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
    
    return isExists;
  }

  public void showSelectDebugLocationDialog( final boolean isChecked )
  {
    final boolean isUsbMounted          = ASEnvironment.isUsbMounted();
    boolean isExternalSdcardMounted = ASEnvironment.isExternalSdcardMounted();
    final String[] itemArr;
    
    // "sdcard" is always item 0, and the items keep the order sdcard, udisk, extsd; the click
    // handler relies on this order to map indexes back to paths.
    if ( isUsbMounted && isExternalSdcardMounted )
    {
      itemArr = new String[] {
          LOCATION_NAME_SDCARD,
          LOCATION_NAME_UDISK,
          LOCATION_NAME_EXTSD
      };
    }
    else if ( isUsbMounted )
    {
      itemArr = new String[] {
          LOCATION_NAME_SDCARD,
          LOCATION_NAME_UDISK
      };
    }
    else if ( isExternalSdcardMounted )
    {
      itemArr = new String[] {
          LOCATION_NAME_SDCARD,
          LOCATION_NAME_EXTSD
      };
    }
    else
    {
      itemArr = new String[] { LOCATION_NAME_SDCARD };
    }

    // Item 0 is preselected, but nothing is stored until an item is tapped, because the listener
    // fires only on a click.
    AlertDialog dialog = new AlertDialog.Builder( DebugModeActivity.this , AlertDialog.THEME_DEVICE_DEFAULT_DARK )
        .setTitle( getString( R.string.select_file_location ) )
        .setSingleChoiceItems( itemArr , 0 , new DialogInterface.OnClickListener() {
          @Override
          public void onClick( DialogInterface dialog , int which )
          {
            // Index 1 means the USB disk when it is mounted, otherwise the external SD card; index
            // 2 exists only when both are mounted. E.g. only the SD card mounted gives items
            // {sdcard, extsd}, and which = 1 gives /extsd.
            if (which == 0)
            {
              mPath = MANAGE_EVENT_FILEPATH_SDCARD;
            }
            else if(which == 1){
              if(isUsbMounted){
                mPath = MANAGE_EVENT_FILEPATH_UDISK;
              }else{
                mPath = MANAGE_EVENT_FILEPATH_EXTSD;
              }
            }
            else
            {
              mPath = MANAGE_EVENT_FILEPATH_EXTSD;
            }

            Log.e( TAG , "showSelectDebugLocationDialog path = " + mPath );
            
            if ( mLogService != null )
            {
              // The location is sent as "-s <path>" before the enable or disable command.
              mLogService.debug( "-s " + mPath );
            }
            
            try
            {
              // Leaves a 50 ms gap on the UI thread between the path command and the switch
              // command.
              Thread.sleep( 50 );
            }
            catch ( Exception e )
            {
            }
            
            
            debugModeSwitch( isChecked );
            
            dialog.dismiss();
          }
        } )
        .show();
  }

  public void showFileSelectDialog( final int dialogId )
  {
    // Offers only the USB disk; choosing it opens managed dialog 0 with the path and dialogId in a
    // Bundle.
    AlertDialog dialog = new AlertDialog.Builder( DebugModeActivity.this , AlertDialog.THEME_DEVICE_DEFAULT_DARK )
        .setTitle( getString( R.string.select_file_location ) )
        .setItems( new String[] {
          LOCATION_NAME_UDISK
        } , new DialogInterface.OnClickListener() {

          @Override
          public void onClick( DialogInterface dialog , int which )
          {
            String path = MANAGE_EVENT_FILEPATH_UDISK;
            Log.e( TAG , "Select the file path = " + path );

            Bundle args = new Bundle();
            args.putString( KEY_FILE_PATH , path );
            args.putInt( KEY_DIALOG_ID , dialogId );

            // Managed dialogs are built once per id and then reused, so removing id 0 forces
            // onCreateDialog to run again with the new Bundle.
            removeDialog( 0 );
            showDialog( 0 , args );

            dialog.dismiss();
          }
        } )
        .show();
  }
  
  @Override
  protected Dialog onCreateDialog( int id , Bundle args )
  {
    Dialog dialog = null;
    if ( id == 0 )
    {
      // Reads the arguments put there by showFileSelectDialog.
      String filePath = args.getString( KEY_FILE_PATH );
      int dialogId    = args.getInt( KEY_DIALOG_ID );

      OpenFileDialog dialogBuilder = new OpenFileDialog();

      // Icon map handed to OpenFileDialog, keyed by its root and the special entry names.
      Map<String , Integer> images = new HashMap<String , Integer>();
      images.put( dialogBuilder.getRoot() , R.drawable.filepicker_other_folder );
      images.put( ".." , R.drawable.filepicker_return );
      images.put( "." , R.drawable.filepicker_other_folder );
      images.put( "" , R.drawable.filepicker_other_folder );

      FileSelectCallback callback = new FileSelectCallback() {
        @Override
        public void onFileSelected( String fileName )
        {
          Log.d( TAG , "onFileSelected " + fileName );

          // The chosen file is passed to the service after "-p ".
          mLogService.debug( "-p " + fileName );
        }
      };

      dialog = dialogBuilder.createDialog(
          id ,
          this ,
          getString( R.string.file_dialog_title ) ,
          callback ,
          null ,
          images ,
          filePath );
    }

    return dialog;
  }

  private void showDialog(String msg, final int type)
  {
    // Only one message dialog at a time; a request while one is showing is dropped, not queued.
    if(mDialog == null || !mDialog.isShowing()){
      AlertDialog.Builder b = new AlertDialog.Builder( DebugModeActivity.this , AlertDialog.THEME_DEVICE_DEFAULT_LIGHT );
      b.setTitle( getText(R.string.label_tabs_debug_mode ) );
      b.setMessage( msg );
      if(type == TYPE_DELETE_DEBUG_FILE){
        b.setNegativeButton( android.R.string.cancel , null );
      }
      b.setPositiveButton( android.R.string.ok , new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {

          mDialog.dismiss();
          // OK deletes the trace only after an export success or a delete request, and only while
          // sys.debugmode reads 0. E.g. an export success with tracing still on just closes the
          // dialog.
          if(((type == TYPE_UDISK_EXPORT_SUCESS) || ( type==TYPE_DELETE_DEBUG_FILE))&& 
              (( SystemProperties.getInt( "sys.debugmode" , 0 ) ) == 0)){
            deleteDebugFile();
          }
        }
        });
      mDialog = b.create();
      mDialog.show();
    }
  }
  
  private void deleteDebugFile(){ 
    Log.d( TAG , "deleteDebugFile mPath = " + mPath);
    // Deletion is requested from the service with "-r"; both buttons are disabled at once, without
    // waiting for the folder to go.
    mLogService.debug( "-r" );
    mExportBtn.setEnabled(false);
    mClearBtn.setEnabled(false);
  }

  private void showProgressDialog(String msg)
  {
    // Same single-instance rule as showDialog; a showing progress dialog keeps its message.
    if ( mExportDialog == null || !mExportDialog.isShowing() )
    {
      mExportDialog = new ProgressDialog( DebugModeActivity.this , AlertDialog.THEME_DEVICE_DEFAULT_LIGHT );
      mExportDialog .setTitle( getText(R.string.label_tabs_debug_mode ));
      mExportDialog.setMessage( msg );
      mExportDialog.setIndeterminate( true );
      mExportDialog.setCancelable( true );
      mExportDialog.show();
    }
  }

  /**
   * Fields are nulled so that the next show call builds fresh dialogs.
   */
  private void hideDialog()
  {
    if ( mExportDialog != null && mExportDialog.isShowing() )
    {
      mExportDialog.dismiss();
      mExportDialog = null;
    }
    if(mDialog != null && mDialog.isShowing()){
      mDialog.dismiss();
      mDialog = null;
    }
  }

  private void registerReceiver()
  {
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    filter.addAction(Intent.ACTION_MEDIA_REMOVED);
    filter.addAction(Intent.ACTION_MEDIA_CHECKING);
    filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
    filter.addAction( Intent.ACTION_MEDIA_BAD_REMOVAL );
    filter.addAction( "android.intent.action.MEDIA_EJECT" );
    // Media broadcasts carry file: data URIs, and a filter without a data scheme would not match
    // them.
    filter.addDataScheme("file");
    registerReceiver(mMountServicesReceiver, filter);
    
    IntentFilter filter1 = new IntentFilter();
    filter1.addAction( ACTION_DEBUG_MODE_STATE );
    registerReceiver(mDebugStateReceiver, filter1);
    
    IntentFilter filter2 = new IntentFilter();
    filter2.addAction("android.intent.action.DEVICE_STORAGE_LOW");   
    filter2.addAction("android.intent.action.DEVICE_STORAGE_FULL");   
    filter2.addAction("android.intent.action.DEVICE_STORAGE_OK");
    registerReceiver(mStorageReceiver, filter2);
  }
  
  
  BroadcastReceiver mMountServicesReceiver = new BroadcastReceiver()
  {
    public void onReceive( Context context , Intent intent )
    {

      String action = intent.getAction();
      Log.d( TAG , "mMountServicesReceiver onReceive: action = " + action );
      
      hideDialog();
      
      // Any listed media action other than MEDIA_MOUNTED, for any volume, clears mEnableUdisk and
      // hides the USB row.
      if ( Intent.ACTION_MEDIA_MOUNTED.equals( action ) )
      {
        mEnableUdisk = true;
      }
      else
      {
        mEnableUdisk = false;
      }

      if(mEnableUdisk){
        String usbTotalSize = getTotalSize( MANAGE_EVENT_FILEPATH_UDISK );
        mUsbAvailableSize = getAvailableSize( MANAGE_EVENT_FILEPATH_UDISK );
        mUsbTotalTextView.setText( usbTotalSize );
        mUsbAvailableTextView.setText( mUsbAvailableSize );
        
        findViewById( R.id.usb_memory ).setVisibility( View.VISIBLE );
      }else { 
        findViewById( R.id.usb_memory ).setVisibility( View.GONE );
        
        // Reads the saved location again, because tracing may have been set to write to the USB
        // disk.
        String could_change_mPath = readDebugPath();
        // get debug mode status
        mEnableBootLog = ( SystemProperties.getInt( "sys.debugmode" , 0 ) ) > 0;
        // If tracing is on and the saved path names udisk, it is switched off through
        // debugModeSwitch.
        if (mEnableBootLog && (could_change_mPath != null && could_change_mPath.contains("udisk")) ){
          // the trace is written to the udisk which is unplugged, so disable the trace
          mEnableBootLog = false;
          debugModeSwitch (mEnableBootLog);
          
        }
      }
      
      // The property is re-read after a possible switch-off before export is re-evaluated.
      mEnableBootLog = ( SystemProperties.getInt( "sys.debugmode" , 0 ) ) > 0;
      mExportBtn.setEnabled( (mExistsDebugFile || mEnableBootLog) && mEnableUdisk );         
    }
  };
  
  BroadcastReceiver mDebugStateReceiver = new BroadcastReceiver()
  {
    public void onReceive( Context context , Intent intent )
    {
      // A missing extra reads as false, i.e. tracing off.
      mEnableBootLog = intent.getBooleanExtra( "enableDebugMode" , false );
      hideDialog();
      
      // Rebuilds every control from the broadcast state and a fresh folder check.
      mExistsDebugFile = checkDebugModeFile();
      mEnableBootLogCheckBox.setChecked( mEnableBootLog );
      mExportBtn.setEnabled( (mExistsDebugFile || mEnableBootLog)&&mEnableUdisk );
      mClearBtn.setEnabled( !mEnableBootLog && mExistsDebugFile );
      updateNoteViews(mEnableBootLog);
    }
  };
  
  BroadcastReceiver mStorageReceiver = new BroadcastReceiver()
  {
    public void onReceive( Context context , Intent intent )
    {
      String action = intent.getAction();
      Log.d( TAG , "mStorageReceiver onReceive: action = " + action );
      
      
    }
  };
  
  public ServiceConnection conn = new ServiceConnection()
  {
    @Override
    public void onServiceDisconnected( ComponentName name )
    {

    }

    @Override
    public void onServiceConnected( ComponentName className , IBinder service )
    {
      // The cast holds only for the local binder returned by LogService in this process.
      LogService.LogLocalBinder binder = (LogService.LogLocalBinder) service;
      mLogService = binder.getService();
      // Routes the service's command events into onCommandEvent, which drives the dialogs.
      mLogService.setOnCallBack( new LogService.LogOnCallBack() {
        @Override
        public void callBackCommandEvent( int event, int id, String args, int type )
        {
          onCommandEvent( event, id, args, type );
        }
      } );
    }
  };

  @Override
  protected void onStart()
  {
    Intent intent = new Intent( this , LogService.class );
    // Binds through the application context, and onDestroy unbinds through the same context with
    // the same connection.
    getApplicationContext().bindService( intent , conn , Context.BIND_AUTO_CREATE );
    super.onStart();
  }

  @Override
  protected void onDestroy()
  {
    getApplicationContext().unbindService( conn );
    super.onDestroy();

    hideDialog();
    
    
    try
    {
      // All three receivers were registered in onCreate; an IllegalArgumentException from
      // unregistering is caught and logged.
      unregisterReceiver( mMountServicesReceiver );
      unregisterReceiver( mDebugStateReceiver );
      unregisterReceiver( mStorageReceiver );
    }
    catch ( IllegalArgumentException e )
    {
      e.printStackTrace();
    }
    
    mSdcardFileObserver.stopWatching(); 
    mUdiskFileObserver.stopWatching(); 
  }
  
  class DebugFileObserver extends FileObserver 
  { 
      public DebugFileObserver(String path, int mask) { 
          super(path, mask); 
      } 
 
      public DebugFileObserver(String path) { 
          // This constructor watches only DELETE events.
          super(path , DELETE); 
      } 
      
      @Override 
      public void onEvent(int event, String path) { 
          Log.d(TAG, "event: delete debug file, path = " + path );
          // Masking with ALL_EVENTS strips flag bits such as the directory flag, so deleting a
          // directory still matches DELETE.
          int masked_event = event & FileObserver.ALL_EVENTS;
          switch(masked_event)
          {
            case FileObserver.DELETE:
              // The path is relative to the watched root, so this matches only the "debug" entry
              // directly under /sdcard or /udisk.
              if ("debug".equals(path)) 
              {
                // onEvent runs on the observer's own thread, so the button changes are posted to
                // the UI thread.
                mHandler.post(new Runnable() {
                  @Override
                  public void run()
                  {
                    mClearBtn.setEnabled(false);
                    mExportBtn.setEnabled(false);
                  }
                });
              }
              break;
          }
      } 
  } 
  
  
}
