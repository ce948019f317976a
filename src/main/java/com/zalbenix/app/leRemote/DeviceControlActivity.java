/*
 * Runs a Bluetooth LE over-the-air upgrade against one device passed in the launching intent under
 * EXTRAS_DEVICE_BLUETOOTH. A click on mbutton00 lists files from the "iComm" folder on external
 * storage, and the chosen file is opened as a stream and handed to BtleTRxCommand. A second click
 * while mLoopEnable is set asks the same object to stop. Progress comes back through
 * mBtleTRxEvent, which stores state, elapsed time and byte counts in string fields and then posts
 * updateField and the button reset to the UI thread. onCreate registers that callback before any
 * click can happen, and onDestroy disconnects, destroys and only then unregisters it.
 */
package com.zalbenix.app.leRemote;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbenix.lib.btle.BtleTRxCommand;
import com.zalbenix.lib.btle.BtleTRxEvent;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;

public class DeviceControlActivity extends Activity {
    
    private final static String TAG = DeviceControlActivity.class.getSimpleName();
    
    /* intent extra data */
    public static final String EXTRAS_DEVICE_BLUETOOTH = "DEVICE_BLUETOOTH";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    
    // button enable change
    private static final int BUTTON_MASK_00 = 0x01;
    /**
     * Bit flags for setButtonEnable, which tests only the BUTTON_MASK_00 bit. BUTTON_MASK_ALL
     * gives 0xFFFF & 0x01 = 0x01 and enables mbutton00, while BUTTON_MASK_NONE or BUTTON_MASK_01
     * gives 0 and disables it; no mask touches mbutton01.
     */
    private static final int BUTTON_MASK_01 = 0x02;
    private static final int BUTTON_MASK_ALL = 0xFFFF;
    private static final int BUTTON_MASK_NONE = 0x0000;
    
    // button object
    private Button mbutton00;
    private Button mbutton01;
    
    // select alert
    private AlertDialog.Builder mBuilder;
    /**
     * mBuilder backs the binary selection dialog and is reused on every start click, so its title
     * and items are set again each time before show().
     */
    private AlertDialog.Builder mSequenceBuilder;
    
    // keep action information
    private boolean mLoopEnable = false;
    /**
     * mLoopEnable is set only after an upgrade request is accepted and cleared only when the
     * callback reports LOOP_STATE_STOP; the click handler reads it to choose between start and
     * stop. mLoopState is written on the callback's thread and read inside the posted Runnable.
     */
    private Integer mLoopState = BtleTRxEvent.LOOP_STATE_STOP;
    
    // UUID, ID and binary file lists
    private ArrayList<String> mUuidArrayList = new ArrayList<String>();
    private ArrayList<Integer> mIdArrayList = new ArrayList<Integer>();
    /**
     * Holds the names shown in the dialog in the same order, so the dialog's item index picks the
     * file; it is cleared and refilled before each dialog.
     */
    private ArrayList<String> mAssetArrayList = new ArrayList<String>();
    
    // CSV record information
    private FileWriter mFileWriter = null;
    private String mCSVFilePathName = null;
    /**
     * recordToFile writes only when mCSVRecordEnable is true and both mCSVFilePathName and the row
     * are non-null; mFileWriter is replaced on each call.
     */
    private boolean mCSVRecordEnable = false;
    
    // sequence list
    private String mSequenceId = "";
    
    // keep context
    private BluetoothDevice mBluetoothDevice;
    /**
     * Stays null when onCreate finishes early for a missing device, which is why onDestroy checks
     * it before tearing down.
     */
    private BtleTRxCommand mBtleTRxCommand;
    
    // field for show on layout
    private TextView mInfoField;
    private TextView mStateField;
    private TextView mDataField;
    private String mInfoString;
    private String mStateString;
    /**
     * Filled by the callback off the UI thread and copied into the three TextViews only by
     * updateField, which runs on the UI thread.
     */
    private String mDataString;
    
    private long mTimeCurr;
    /**
     * mTimePrev is stamped when a file is chosen and mTimeCurr on each callback; getTimeDiff
     * formats their difference.
     */
    private long mTimePrev;

    /* convert bytes to hex string */
    public String bytesToHex (byte[] in) {
        
         /* initial string builder */
         final StringBuilder builder = new StringBuilder();
        
         /* process element */
         if(in == null){
              /* append null */
              builder.append(String.format("null "));
         } else {
              /* append each byte as hex */
              for (byte b : in) {
                   // Each byte becomes two lowercase hex digits plus "h ", with a negative byte
                   // shown as its unsigned value: {0x0A, (byte) 0xFF} gives "0ah ffh ". A null
                   // array gives "null ", an empty one gives "", and any non-empty result ends in
                   // a space.
                   builder.append(String.format("%02xh ", b));
              }
         }
         
         /* convert to string */
         return builder.toString();
    }
    
    /* callback while Bluetooth event occur */
    private BtleTRxEvent mBtleTRxEvent = new BtleTRxEvent() {
        
        /* callback on performing over the air upgrade */
        @Override
        public void onOverTheAirUpgrade (BluetoothDevice device, Integer state, Integer count, Integer countTotal) {
            /* store current system time */
            mTimeCurr = System.currentTimeMillis();
            
            /* store loop state */
            mLoopState = state;
            
            /* get state string */
            if (state == LOOP_STATE_CONNECTING) {
                // A state matching none of the four constants leaves the previous mStateString in
                // place.
                mStateString = "Connecting...";
            } else if (state == LOOP_STATE_DISCONNECTING) {
                mStateString = "Disconnecting...";
            } else if (state == LOOP_STATE_STOP) {
                mStateString = "Stop...";
            } else if (state == LOOP_STATE_OVER_THE_AIR_UPGRADE) {
                mStateString = "OTA Upgrading...";
            }
            
            /* elapsed time and progress */
            mInfoString = getTimeDiff();
            // Counts are joined by string concatenation, e.g. 512 and 2048 give "Progress:
            // 512/2048 Bytes".
            mDataString = "Progress: " + count + "/" + countTotal + " Bytes";
            
            /* update on UI */
            runOnUiThread(new Runnable() {
                // Views may only be touched on the UI thread, so the field update and the STOP
                // handling are posted there. On STOP the flag is cleared, the label returns to
                // start, and setButtonEnable(BUTTON_MASK_ALL) re-enables mbutton00 after a stop
                // click had disabled it.
                @Override
                public void run() {
                    /* update field */
                    updateField();
                    
                    /* check whether disconnect to peer */
                    if (mLoopState == LOOP_STATE_STOP) {
                        /* disable loop request */
                        mLoopEnable = false;
                        
                        /* update text */
                        mbutton00.setText("Start - OTA upgrade");
                        
                        /* set button enable */
                        setButtonEnable(BUTTON_MASK_ALL);
                    }
                }
            });
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gatt_services_characteristics);

        /* extract information from intent */
        final Intent intent = getIntent();
        // Without extras, or without a device under EXTRAS_DEVICE_BLUETOOTH, the activity finishes
        // and returns before any view or command object is set up.
        if (intent.getExtras() != null) {
            /* store bluetooth device */
            mBluetoothDevice = intent.getExtras().getParcelable(EXTRAS_DEVICE_BLUETOOTH);
            if (mBluetoothDevice == null) {
                finish();
                return;
            }
        } else {
            /* close activity */
            finish();
            return;
        }

        /* get field object */
        mInfoField = findViewById(R.id.info_value);
        mStateField = findViewById(R.id.connection_state);
        mDataField = findViewById(R.id.data_value);

        /* set title */
        getActionBar().setTitle(mBluetoothDevice.getName() + " (" + mBluetoothDevice.getAddress() + ")");
        // The up arrow is handled in onOptionsItemSelected as a back press.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        /* set fix orientation */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /* keep screen ON */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        /* create command object */
        mBtleTRxCommand = new BtleTRxCommand(getApplicationContext(), true);
        
        /* register event */
        mBtleTRxCommand.registerTRxEvent(mBtleTRxEvent);
        
        /* create builder object */
        mBuilder = new AlertDialog.Builder(this);
        mSequenceBuilder = new AlertDialog.Builder(this);
        
        /* create OTA button object */
        mbutton00 = findViewById(R.id.test_button_00);
        mbutton00.setEnabled(true);
        mbutton00.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "[MICOMM] Click button: " + mbutton00.getText());
                
                // Stop request: a null stream with false asks BtleTRxCommand to end the running
                // upgrade. mbutton00 stays disabled until the callback reports LOOP_STATE_STOP and
                // re-enables it.
                if (mLoopEnable) {
                    /* stop OTA */
                    mBtleTRxCommand.executeOverTheAirUpgrade(mBluetoothDevice, null, false);
                    
                    /* block button and wait until procedure complete */
                    mbutton00.setEnabled(false);
                } else {
                    // send message to Main thread
                    runOnUiThread(new Runnable() {
                        // The click already runs on the UI thread, so runOnUiThread executes this
                        // Runnable at once rather than queueing it.
                        @Override
                        public void run() {
                            // getFileList can return null when the folder is missing or not a
                            // directory. The resulting exception is caught, the list stays empty,
                            // and the dialog opens with no items.
                            try {
                                /* clear list and fill it with binary files */
                                mAssetArrayList.clear();
                                String[] fileList = getFileList();
                                for (int cnt = 0; cnt < fileList.length; cnt ++) {
                                    // Matches "bin" anywhere in the name, so "fw.bin" and
                                    // "binfile.txt" are both listed.
                                    if (fileList[cnt].contains("bin")) {
                                        mAssetArrayList.add(fileList[cnt]);
                                    }
                                }
                            } catch (Exception e) {
                                /* catch exception */
                                e.printStackTrace();
                            }
                            
                            /* create array */
                            CharSequence[] builderItem = new CharSequence[mAssetArrayList.size()];
                            for (int cnt = 0; cnt < mAssetArrayList.size(); cnt ++) {
                                builderItem[cnt] = "[" + mAssetArrayList.get(cnt) + "]";
                            }
                            
                            /* setup title */
                            mBuilder.setTitle("Select Binary");
                            // -1 preselects no item; a tap runs the handler at once, with item as
                            // the index into mAssetArrayList.
                            mBuilder.setSingleChoiceItems(builderItem, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    try {
                                        /* set previous time */
                                        mTimePrev = System.currentTimeMillis();
                                        
                                        /* read file */
                                        final File file = new File(getFolder() + File.separator + mAssetArrayList.get(item));
                                        // The path is rebuilt from getFolder, which names the same
                                        // folder that getFileList listed.
                                        final FileInputStream is = new FileInputStream(file);
                                        // The OTA transfer requires a byte count that is a
                                        // multiple of 4; e.g. 1024 passes and 1025 is rejected
                                        // with a toast. available() is taken as the whole file
                                        // size here. On rejection the stream is closed and the
                                        // button state is unchanged.
                                        if ((is.available() % 4) == 0) {
                                            /* request OTA Upgrade */
                                            mBtleTRxCommand.executeOverTheAirUpgrade(mBluetoothDevice, is, true);
                                            
                                            /* flag as OTA Upgrade */
                                            mLoopEnable = true;
                                            
                                            /* change button text */
                                            mbutton00.setText("Stop - OTA upgrade");
                                            
                                            /* set button enable */
                                            setButtonEnable(BUTTON_MASK_00);
                                        } else {
                                            /* binary size must be a multiple of 4 */
                                            is.close();
                                            Toast.makeText(getApplicationContext(), "Invalid file size...", Toast.LENGTH_SHORT).show();
                                        }
                                        
                                        /* close dialog */
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        /* catch exception */
                                        e.printStackTrace();
                                        // On any exception the dialog stays open and mLoopEnable
                                        // and the button are unchanged, so another file can be
                                        // picked.
                                        Toast.makeText(getApplicationContext(), "Cannot read file...", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            mBuilder.show();
                        }
                    });
                }
            }
        });
        
        /* create second button object */
        mbutton01 = findViewById(R.id.test_button_01);
        // Disabled here, and setButtonEnable only changes mbutton00, so this button keeps this
        // state.
        mbutton01.setEnabled(false);
        mbutton01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "[MICOMM] Click button: " + mbutton01.getText());
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "[MICOMM] onResume()...");
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "[MICOMM] onPause()...");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "[MICOMM] onDestroy()...");
        
        /* release command object */
        if (mBtleTRxCommand != null) {
            // The device is disconnected first, then the command object is released, and the
            // callback is unregistered last, so it stays registered while the device is
            // disconnected and the object is torn down.
            mBtleTRxCommand.disconnectDeviceForce();
            mBtleTRxCommand.onDestroyTRxCommand();
            mBtleTRxCommand.unregisterTRxEvent(mBtleTRxEvent);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated, so returning true shows an empty options menu.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Connect and disconnect items are consumed here without any action.
            case R.id.menu_connect:
            case R.id.menu_disconnect:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /* get time different */
    private String getTimeDiff () {
        /* define convert parameter */
        final int msPerHour = 60 * 60 * 1000;
        final int msPerMinute = 60 * 1000;
        final int msPerSecond = 1000;
        
        /* split difference */
        long diff = mTimeCurr - mTimePrev;
        // Splits elapsed milliseconds into fields: 3723456 ms gives hour 1, minute 2 (123456 /
        // 60000), second 3 (3456 / 1000) and ms 456, formatted as "01:02:03.456". Hours above 99
        // widen beyond two digits.
        int hour = (int) (diff / msPerHour);
        int minute = (int) ((diff % msPerHour) / msPerMinute);
        int second = (int) ((diff % msPerMinute) / msPerSecond);
        int ms = (int) (diff % msPerSecond);
        
        /* convert to string */
        return String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second) + "." + String.format("%03d", ms);
    }

    // set button enable
    private void setButtonEnable (int buttonMask) {
        // update
        mbutton00.setEnabled((buttonMask & BUTTON_MASK_00) == BUTTON_MASK_00);
    }

    /* update field */
    private void updateField () {
        // Must be called on the UI thread; the callback reaches it only through runOnUiThread.
        mInfoField.setText(mInfoString);
        mStateField.setText(mStateString);
        mDataField.setText(mDataString);
    }
    
    /* record data to file */
    private void recordToFile (String[] recordData) {
        if (mCSVRecordEnable) {
            if ((mCSVFilePathName != null) && recordData != null) {
                // Opens the file in append mode on each call, so each call adds one row, and
                // closing the CSVWriter also closes the FileWriter. Any failure is only logged and
                // the row is lost.
                try {
                    /* initial stream */
                    mFileWriter = new FileWriter(mCSVFilePathName, true);
                    
                    /* initial stream */
                    CSVWriter csvStream = new CSVWriter(mFileWriter);
                    
                    /* write data to file */
                    csvStream.writeNext(recordData);
                    
                    /* close stream */
                    csvStream.close();
                } catch (Exception e) {
                    /* exception handle */
                    Log.d(TAG, "[MICOMM] recordToFile exception = " + e);
                }
            }
        }
    }
    
    /* get storage folder */
    private String getFolder () {
        /* generate folder name */
        String strFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "iComm";
        
        /* return folder */
        return strFolder;
    }
    
    /* get file list */
    private String[] getFileList () {
        
        /* generate folder name */
        String strFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "iComm";
        
        /* get folder */
        File folder = new File(strFolder);
        
        /* create folder */
        try {
            // mkdir runs only when the folder is missing and creates just the last path level. A
            // failure is only logged, and folder.list() then returns null for a missing folder.
            if ((folder.exists() == false) && (folder.mkdir () == false)) {
                /* nothing to do */
                Log.d(TAG, "[MICOMM] create folder fail...");
            }
        } catch (Exception e) {
            /* exception handle */
            Log.d(TAG, "[MICOMM] recordNewFile exception = " + e);
        }
        
        /* return folder list */
        return folder.list();
    }
}
