/*
 * Lists the BLE devices found by a scan and opens DeviceControlActivity for the row the user taps.
 * onCreate builds a BtleTRxCommand and registers an event listener. That listener's onScanHit adds
 * a device to mDeviceArrayList on the UI thread, and the adapter draws its rows from that same
 * list. Scanning runs from onResume to onPause, and it is stopped again before the control screen
 * opens. onDestroy unregisters the listener before it destroys the command object.
 */
package com.zalbenix.app.leRemote;

import android.app.ListActivity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbenix.lib.btle.BtleTRxCommand;
import com.zalbenix.lib.btle.BtleTRxEvent;

import java.util.ArrayList;

public class DeviceScanActivity extends ListActivity {
    
    private final static String TAG = DeviceScanActivity.class.getSimpleName();
    
    // keep context
    private BtleTRxCommand mBtleTRxCommand;
    
    // devices found, one per address
    private ArrayList<BluetoothDevice> mDeviceArrayList = new ArrayList<BluetoothDevice>();
    
    /* list rows: device name and address */
    private BaseAdapter mDeviceListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mDeviceArrayList.size();
        }
        
        @Override
        public Object getItem(int position) {
            return mDeviceArrayList.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // Devices are only ever appended to the list, so a row's position, which is also its
            // id, stays the same while the activity lives.
            return position;
        }
        
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused as it is, and only a null view is inflated; both text
            // fields are rewritten below, so old values never show.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.listitem_device, parent, false);
            }
            
            BluetoothDevice device = mDeviceArrayList.get(position);
            // A null or empty name falls back to the unknown_device string, so a row never shows a
            // blank name.
            String name = device.getName();
            ((TextView) view.findViewById(R.id.device_name)).setText((name != null && name.length() > 0) ? name : getString(R.string.unknown_device));
            ((TextView) view.findViewById(R.id.device_address)).setText(device.getAddress());
            return view;
        }
    };
    
    /* callback while Bluetooth event occur */
    private BtleTRxEvent mBtleTRxEvent = new BtleTRxEvent() {
        
        /* callback on scan hit */
        @Override
        public void onScanHit(final BluetoothDevice device, int rssi) {
            // The check and the add run on the UI thread, where getView reads the same list, and
            // notifyDataSetChanged is called there as well.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    /* add each address once */
                    for (BluetoothDevice i : mDeviceArrayList) {
                        // Devices are matched by address, not by object, so repeated hits from one
                        // device return early without adding a row or notifying.
                        if (i.getAddress().equals(device.getAddress())) {
                            return;
                        }
                    }
                    mDeviceArrayList.add(device);
                    mDeviceListAdapter.notifyDataSetChanged();
                }
            });
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_devices);
        
        /* create command object */
        mBtleTRxCommand = new BtleTRxCommand(getApplicationContext(), true);
        
        /* register event */
        mBtleTRxCommand.registerTRxEvent(mBtleTRxEvent);
        
        // The adapter reads mDeviceArrayList directly, so each later add shows up once
        // notifyDataSetChanged is called.
        setListAdapter(mDeviceListAdapter);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "[MICOMM] onResume()...");
        // Scanning restarts on every resume; the list is not cleared, so devices found earlier
        // stay listed.
        mBtleTRxCommand.scanDevice(true);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "[MICOMM] onPause()...");
        // Stopping here keeps the scan from running while another screen is in front, for example
        // the control screen.
        mBtleTRxCommand.scanDevice(false);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "[MICOMM] onDestroy()...");
        
        /* release command object */
        mBtleTRxCommand.unregisterTRxEvent(mBtleTRxEvent);
        // The listener is removed first, so the command object is torn down with no event listener
        // left registered.
        mBtleTRxCommand.onDestroyTRxCommand();
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the same list the adapter draws, so it matches the tapped row.
        BluetoothDevice device = mDeviceArrayList.get(position);
        
        /* stop scan before leaving */
        mBtleTRxCommand.scanDevice(false);
        
        /* open control screen */
        final Intent intent = new Intent(this, DeviceControlActivity.class);
        // The device object and its name and address go as separate extras; the name extra can be
        // null when the device has none.
        intent.putExtra(DeviceControlActivity.EXTRAS_DEVICE_BLUETOOTH, device);
        intent.putExtra(DeviceControlActivity.EXTRAS_DEVICE_NAME, device.getName());
        intent.putExtra(DeviceControlActivity.EXTRAS_DEVICE_ADDRESS, device.getAddress());
        startActivity(intent);
    }
}
