/*
 * Turns notifications or indications for a characteristic on or off and waits for the device to
 * confirm. call first switches local delivery through BtleTRxBase. It then picks the value for the
 * characteristic's client characteristic configuration descriptor from mEnable and mProperties.
 * That value is written by submitting a BtleTRxCallableWriteDescriptor to the executor and waiting
 * on its future. Only after that write returns a descriptor are the BtleTRxEvent listeners told,
 * with status 0; each failure path returns -1 without telling them.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class BtleTRxCallableSetCharacteristicNotification implements Callable<Integer> {
	private static final String TAG = BtleTRxCallableSetCharacteristicNotification.class.getSimpleName();
	private static final String UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	
	private BtleTRxBase mBtleTRxBase;
	private ArrayList<BtleTRxEvent> mTRxEventArrayList;
	private ExecutorService mExecutor;
	private BluetoothDevice mBluetoothDevice;
	private BluetoothGattCharacteristic mCharacteristicNotification;
	private boolean mEnable;
	/**
	 * Compared against BluetoothGattCharacteristic property bits; it matters only when enabling.
	 */
	private int mProperties;
	
	public BtleTRxCallableSetCharacteristicNotification(
			BtleTRxBase btleTRxBase,
			ArrayList<BtleTRxEvent> btleTRxEventArrayList,
			ExecutorService executor,
			BluetoothDevice bluetoothDevice,
			BluetoothGattCharacteristic characteristicNotification,
			boolean enable, 
			int properties) {
		super();
		this.mBtleTRxBase = btleTRxBase;
		this.mTRxEventArrayList = btleTRxEventArrayList;
		this.mExecutor = executor;
		this.mBluetoothDevice = bluetoothDevice;
		this.mCharacteristicNotification = characteristicNotification;
		this.mEnable = enable;
		this.mProperties = properties;
	}
	
	@Override
	public Integer call() throws Exception {
		Log.d(TAG, "[MICOMM] BtleTRxCallableSetCharacteristicNotification mCharacteristicNotification = " + this.mCharacteristicNotification.getUuid() +
				", enable = " + this.mEnable);
		
		boolean isSuccess = this.mBtleTRxBase.setCharacteristicNotification(this.mCharacteristicNotification, this.mEnable);
		
		if (!isSuccess)
			return -1;
		
		UUID uuid = UUID.fromString(UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
		BluetoothGattDescriptor descriptor = this.mCharacteristicNotification.getDescriptor(uuid);
		// A characteristic without this descriptor fails here, after local delivery has already
		// been switched by the call above.
		if (descriptor == null)
			return -1;
		
		byte[] value = null;
		if (this.mEnable) {
			// Notify wins when both bits are set: for properties 0x30 (PROPERTY_NOTIFY 0x10 plus
			// PROPERTY_INDICATE 0x20), the enable-notification value is written. With neither bit
			// set, enabling returns -1.
			if ((this.mProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
        		// clone keeps the shared static arrays of BluetoothGattDescriptor out of the write
        		// path, so nothing downstream can alter them.
        		value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.clone();
        	} else if ((this.mProperties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
        		value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE.clone();
        	}
        	else {
        		return -1;
        	}
		} else {
			value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE.clone();
		}
		
		// A null event list is passed so the descriptor write raises no onDescriptorWrite;
		// listeners hear only onSetCharacteristicNotification below.
		BtleTRxCallableWriteDescriptor btleTRxCallableWriteDescriptor = new BtleTRxCallableWriteDescriptor(
				this.mBtleTRxBase,
				null,
				this.mBluetoothDevice,
				descriptor,
				value);
		
		Future<BluetoothGattDescriptor> future = this.mExecutor.submit(btleTRxCallableWriteDescriptor);
		// get blocks this thread until the write finishes on the executor, so the executor needs a
		// thread free besides the one running this call. An exception thrown inside the write
		// surfaces here wrapped in ExecutionException.
		descriptor = future.get();
		
		if (descriptor == null)
			return -1;
		
		if (this.mTRxEventArrayList != null) {
			synchronized (this.mTRxEventArrayList) {
				for (BtleTRxEvent trxEvent : this.mTRxEventArrayList)
					trxEvent.onSetCharacteristicNotification(this.mBluetoothDevice, this.mCharacteristicNotification, 0);
			}
		}
		
		return 0;
	}
}
