/*
 * Declares the callbacks through which BtleTRxBase reports scan, connection, bond, GATT and cancel
 * events, each tagged with the BluetoothDevice it concerns so a listener can filter by address.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface BtleTRxBaseListenerInterface
{
	public void onScanHit(BluetoothDevice device, int rssi);

	public void onConnected(BluetoothDevice device);

	public void onDisconnected(BluetoothDevice device);

	/**
	 * The bond callable compares bondState against BluetoothDevice.BOND_BONDED and BOND_NONE and
	 * ignores any other state.
	 */
	public void onBond(BluetoothDevice device, int bondState);

	public void onCharacteristicRead(BluetoothDevice device, BluetoothGattCharacteristic characteristic);

	public void onCharacteristicWrite(BluetoothDevice device, BluetoothGattCharacteristic characteristic);

	public void onDescriptorRead(BluetoothDevice device, BluetoothGattDescriptor descriptor);

	public void onDescriptorWrite(BluetoothDevice device, BluetoothGattDescriptor descriptor);

	public void onCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic);

	public void onMtuChanged(BluetoothDevice device, int mtu);

	public void onReliableWriteCompleted(BluetoothDevice device);

	/**
	 * The loop callable reacts to this only for its own device and does not read cancelId.
	 */
	public void onCancel(BluetoothDevice device, int cancelId);

	public void onError(BluetoothDevice device, int errorId);

	public void onUuidResponse(BluetoothDevice device, String uuid, int cmd);
}
