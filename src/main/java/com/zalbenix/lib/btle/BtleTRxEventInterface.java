/*
 * Defines the full set of events a Bluetooth LE listener can receive: scan hits, connection
 * changes, GATT read, write and notification results, errors, UUID requests, and progress reports
 * from each test loop and the upgrade. BtleTRxCommand calls onScanHit and onCharacteristicChanged
 * itself. The other callbacks go to code that holds the listener list, which BtleTRxCommand hands
 * to each callable.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface BtleTRxEventInterface {
    /**
     * rssi is passed through as received from the base listener.
     */
    public abstract void onScanHit(BluetoothDevice device, int rssi);

    public abstract void onConnected(BluetoothDevice device);

    public abstract void onDisconnected(BluetoothDevice device);

    public abstract void onCharacteristicRead(BluetoothDevice device, BluetoothGattCharacteristic characteristic);

    public abstract void onCharacteristicWrite(BluetoothDevice device, BluetoothGattCharacteristic characteristic);

    public abstract void onDescriptorRead(BluetoothDevice device, BluetoothGattDescriptor descriptor);

    public abstract void onDescriptorWrite(BluetoothDevice device, BluetoothGattDescriptor descriptor);

    public abstract void onSetCharacteristicNotification(BluetoothDevice device, BluetoothGattCharacteristic characteristic, Integer result);

    public abstract void onCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic);

    public abstract void onError(BluetoothDevice device, int errorId);

    public abstract void onUuidRequest(BluetoothGatt gatt, int type, int property);


    /**
     * Loop callbacks take boxed Integer counters, while the basic callbacks use plain int where
     * they carry numbers.
     */
    public abstract void onLoopConnectDisconnect(BluetoothDevice device, Integer state, Integer total, Integer countL, Integer countF);

    public abstract void onLoopReadWriteCharacteristic(BluetoothDevice device, Integer state, Integer total, Integer countR, Integer countW);

    public abstract void onLoopWriteCommand(BluetoothDevice device, Integer state, Integer total, Integer countW, Integer countN, Integer rcounts, Integer rcountN);

    public abstract void onLoopWriteCommandNotification(BluetoothDevice device, Integer state, Integer total, Integer countW, Integer countN);

    public abstract void onLoopReadWriteDescriptor(BluetoothDevice device, Integer state, Integer total, Integer countR, Integer countW);

    public abstract void onLoopRandomAccess(BluetoothDevice device, Integer state, Integer total, Integer countL, Integer countF);

    public abstract void onLoopReliableWrite(BluetoothDevice device, Integer state, Integer total, Integer countL, Integer countW);

    public abstract void onLoopNotification(BluetoothDevice device, Integer state, Integer total, Integer countR, Integer countN);

    public abstract void onLoopQc(BluetoothDevice device, Integer state, Integer total, Integer countL, Integer countF, Integer countW, Integer rcountW, Integer countN);

    public abstract void onOverTheAirUpgrade(BluetoothDevice device, Integer state, Integer total, Integer countL);

}
