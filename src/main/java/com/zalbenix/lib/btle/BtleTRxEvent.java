/*
 * Supplies empty implementations of every BtleTRxEventInterface callback, so a listener can
 * subclass it and override only the events it cares about; BtleTRxCommand keeps instances of this
 * type in its listener list. It also carries numeric codes for loop states and UUID request types.
 * These codes are boxed Integer objects, matching the Integer state parameters of the loop
 * callbacks.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class BtleTRxEvent implements BtleTRxEventInterface {
    private static final String TAG = BtleTRxEvent.class.getSimpleName();

    /**
     * Loop-state codes run from 0 to 10. Being Integer objects, they are best compared with equals
     * rather than ==.
     */
    public final static Integer LOOP_STATE_CONNECTING = 0;
    public final static Integer LOOP_STATE_DISCONNECTING = 1;
    public final static Integer LOOP_STATE_STOP = 2;
    public final static Integer LOOP_STATE_READ_WRITE_CHARACTERISTIC = 3;
    public final static Integer LOOP_STATE_WRITE_COMMAND = 4;
    public final static Integer LOOP_STATE_READ_WRITE_DESCRIPTOR = 5;
    public final static Integer LOOP_STATE_RANDOM_ACCESS = 6;
    public final static Integer LOOP_STATE_RELIABLE_WRITE = 7;
    public final static Integer LOOP_STATE_RECEIVE_NOTIFICATION = 8;
    public final static Integer LOOP_STATE_QC = 9;
    public final static Integer LOOP_STATE_OVER_THE_AIR_UPGRADE = 10;

    /**
     * Request-type codes; onUuidRequest takes an int type, so comparing it with these unboxes
     * them.
     */
    public final static Integer UUID_REQUEST_TYPE_CHARACTERISTIC = 0;
    public final static Integer UUID_REQUEST_TYPE_DESCRIPTOR = 1;


    /**
     * Scan hits and characteristic changes reach this class through BtleTRxCommand's base
     * listener, and only while scanning is enabled there.
     */
    @Override
    public void onScanHit(BluetoothDevice device, int rssi) {

    }

    @Override
    public void onConnected(BluetoothDevice device) {

    }

    @Override
    public void onDisconnected(BluetoothDevice device) {

    }


    @Override
    public void onCharacteristicRead(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onCharacteristicWrite(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onDescriptorRead(BluetoothDevice device, BluetoothGattDescriptor descriptor) {

    }

    @Override
    public void onDescriptorWrite(BluetoothDevice device, BluetoothGattDescriptor descriptor) {

    }

    @Override
    public void onSetCharacteristicNotification(BluetoothDevice device, BluetoothGattCharacteristic characteristic, Integer result) {

    }

    @Override
    public void onCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {

    }

    /**
     * errorId is a plain int, unlike the boxed counters passed to the loop callbacks.
     */
    @Override
    public void onError(BluetoothDevice device, int errorId) {

    }


    @Override
    public void onUuidRequest(BluetoothGatt gatt, int type, int property) {

    }



    /**
     * The loop callbacks share a shape of device, state and total followed by loop-specific
     * counters; overriding any of them is optional.
     */
    @Override
    public void onLoopConnectDisconnect(BluetoothDevice device, Integer state, Integer total, Integer countL, Integer countF) {

    }

    @Override
    public void onLoopReadWriteCharacteristic(BluetoothDevice device, Integer state, Integer total, Integer countR, Integer countW) {

    }

    @Override
    public void onLoopWriteCommand(BluetoothDevice device, Integer state, Integer total, Integer countW, Integer countN, Integer rcounts, Integer rcountN) {

    }

    @Override
    public void onLoopWriteCommandNotification(BluetoothDevice device, Integer state, Integer total, Integer countW, Integer countN) {

    }

    @Override
    public void onLoopReadWriteDescriptor(BluetoothDevice device, Integer state, Integer total, Integer countR, Integer countW) {

    }

    @Override
    public void onLoopRandomAccess(BluetoothDevice device, Integer state, Integer total, Integer countL, Integer countF) {

    }

    @Override
    public void onLoopReliableWrite(BluetoothDevice device, Integer state, Integer total, Integer countL, Integer countW) {

    }

    @Override
    public void onLoopNotification(BluetoothDevice device, Integer state, Integer total, Integer countR, Integer countN) {

    }

    @Override
    public void onLoopQc(BluetoothDevice device, Integer state, Integer total, Integer countL, Integer countF, Integer countW, Integer rcountW, Integer countN) {

    }

    @Override
    public void onOverTheAirUpgrade(BluetoothDevice device, Integer state, Integer total, Integer countL) {

    }
}
