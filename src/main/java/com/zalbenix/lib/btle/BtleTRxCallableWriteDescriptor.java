/*
 * Writes a value to one GATT descriptor and waits for the device to confirm it. call registers a
 * listener on BtleTRxBase and issues the write. It blocks on a private queue until the listener
 * posts a matching descriptor-write callback, a disconnect or an error for the same device, and
 * unregisters in finally. The confirmed descriptor is returned and passed to onDescriptorWrite of
 * each BtleTRxEvent listener, while refusal, disconnect or error return null.
 * BtleTRxCallableSetCharacteristicNotification builds this class with a null listener list, so
 * that path skips the notification loop.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BtleTRxCallableWriteDescriptor implements Callable<BluetoothGattDescriptor>{
	private static final String TAG = BtleTRxCallableWriteDescriptor.class.getSimpleName();
	
	private BtleTRxBase mBtleTRxBase;
	private ArrayList<BtleTRxEvent> mTRxEventArrayList;
	private BluetoothDevice mBluetoothDevice;
	/**
	 * Descriptor to write; its UUID is the only property of it compared with incoming write
	 * callbacks.
	 */
	private BluetoothGattDescriptor mDescriptorWrite;
	private byte[] mValue;
	private LinkedBlockingQueue<BtleTRxCallableQueueElement> mBlockingQueue = new LinkedBlockingQueue<BtleTRxCallableQueueElement>();
	
	public BtleTRxCallableWriteDescriptor(
			BtleTRxBase btleTRxBase,
			ArrayList<BtleTRxEvent> btleTRxEventArrayList,
			BluetoothDevice bluetoothDevice,
			BluetoothGattDescriptor descriptorWrite,
			byte[] value) {
		super();
		this.mBtleTRxBase = btleTRxBase;
		this.mTRxEventArrayList = btleTRxEventArrayList;
		this.mBluetoothDevice = bluetoothDevice;
		this.mDescriptorWrite = descriptorWrite;
		this.mValue = value;
	}
	
	@Override
	public BluetoothGattDescriptor call() throws Exception {
		Log.d(TAG, "[MICOMM] BluetoothGattDescriptor mDescriptorWrite = " + this.mDescriptorWrite.getUuid());
		
		// Registered before writeDescriptor so that a confirmation arriving ahead of poll is
		// queued, not lost.
		this.mBtleTRxBase.registerTRxBaseListener(this.mBtleTRxBaseListener);
		
		boolean isSuccess;
		
		BtleTRxCallableQueueElement bluetoothTRXEventQueueElement = null;
		try {
			// A false result means no request went out, so no wait happens and null is returned.
			isSuccess = this.mBtleTRxBase.writeDescriptor(mDescriptorWrite, this.mValue);
			if (isSuccess) {
				// With no time limit in practice, a callback that never comes leaves this thread
				// blocked until it is interrupted.
				bluetoothTRXEventQueueElement = mBlockingQueue.poll(
						Long.MAX_VALUE, TimeUnit.SECONDS);
			}
		} finally {
			this.mBtleTRxBase.unregisterTRxBaseListener(this.mBtleTRxBaseListener);
		}
		
		BluetoothGattDescriptor descriptor = null;
		if (isSuccess) {
			if (bluetoothTRXEventQueueElement != null) {
				if (bluetoothTRXEventQueueElement.getObject() != null) {
					descriptor = (BluetoothGattDescriptor)
							bluetoothTRXEventQueueElement.getObject();
					
					// Null when built by BtleTRxCallableSetCharacteristicNotification; then no
					// listener hears about this write.
					if (this.mTRxEventArrayList != null) {
						synchronized (this.mTRxEventArrayList) {
							for (BtleTRxEvent trxEvent : this.mTRxEventArrayList) {
								trxEvent.onDescriptorWrite(this.mBluetoothDevice, descriptor);
							}
						}
					}
				}
			}
		}
		
		return descriptor;
	}
	
	private BtleTRxBaseListener mBtleTRxBaseListener = new BtleTRxBaseListener() {
    	@Override
		public void onDisconnected(BluetoothDevice bluetoothDevice) {
    		try {
    			if (bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
    				BtleTRxCallableQueueElement bluetoothTRXEventQueueElement =
    						new BtleTRxCallableQueueElement(null);
    				mBlockingQueue.put(bluetoothTRXEventQueueElement);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	@Override
		public void onDescriptorWrite(BluetoothDevice bluetoothDevice, BluetoothGattDescriptor descriptor) {
    		try {
    			// Matching by device address and descriptor UUID alone means a write to a
    			// same-UUID descriptor on another characteristic of that device also completes
    			// this wait.
    			if (descriptor != null &&
    					bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress()) &&
            			descriptor.getUuid().equals(mDescriptorWrite.getUuid())) {
    				BtleTRxCallableQueueElement bluetoothTRXEventQueueElement = 
    						new BtleTRxCallableQueueElement(descriptor);
    				mBlockingQueue.put(bluetoothTRXEventQueueElement);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	@Override
    	public void onError(BluetoothDevice bluetoothDevice, int errorCode) {
    		try {
    			// Any error for the device ends the wait. The code set on the element is not read
    			// by call, which only sees a null object and returns null.
    			if (bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
    				BtleTRxCallableQueueElement bluetoothTRXEventQueueElement =
    						new BtleTRxCallableQueueElement(null);
    				bluetoothTRXEventQueueElement.setErrorCode(errorCode);
    				mBlockingQueue.put(bluetoothTRXEventQueueElement);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    };
}
