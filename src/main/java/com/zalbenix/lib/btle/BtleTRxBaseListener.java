/*
 * Supplies an empty body for each of the fourteen callbacks of BtleTRxBaseListenerInterface, so a
 * listener overrides only the events it handles and ignores the rest. The callables in this
 * package extend it as anonymous classes registered with BtleTRxBase, and override only the
 * connect, bond, error or cancel callbacks they wait on.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Concrete rather than abstract, so an instance can also be created as it is to receive and drop
 * every event.
 */
public class BtleTRxBaseListener implements BtleTRxBaseListenerInterface {
	private static final String TAG = BtleTRxBaseListener.class.getSimpleName();

	@Override
	public void onScanHit(BluetoothDevice device, int rssi) {}
	
	@Override
	public void onConnected(BluetoothDevice device) {}
	
	@Override
	public void onDisconnected(BluetoothDevice device) {}
	
	@Override
	public void onBond(BluetoothDevice device, int bondState) {}

	@Override
	public void onCharacteristicRead(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {}
	
	@Override
	public void onCharacteristicWrite(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {}

	@Override
	public void onDescriptorRead(BluetoothDevice device, BluetoothGattDescriptor descriptor) {}

	@Override
	public void onDescriptorWrite(BluetoothDevice device, BluetoothGattDescriptor descriptor) {}

	@Override
	public void onCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {}
	
	@Override
	public void onMtuChanged(BluetoothDevice device, int mtu) {}
	
	@Override
	public void onReliableWriteCompleted(BluetoothDevice device) {}
	
	@Override
	public void onCancel(BluetoothDevice device, int cancelId) {}
	
	@Override
	public void onError(BluetoothDevice device, int errorId) {}

	@Override
	public void onUuidResponse(BluetoothDevice device, String uuid, int cmd) {}
}
