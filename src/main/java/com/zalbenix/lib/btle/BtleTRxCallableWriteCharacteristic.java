/*
 * Writes a value to one characteristic and waits for the device's write acknowledgement. call
 * registers a listener on BtleTRxBase before issuing the write. It blocks on a private queue until
 * the listener posts a matching write callback, a disconnect or an error for the same device, then
 * unregisters in a finally block. The acknowledged characteristic is returned and forwarded to the
 * BtleTRxEvent listeners. Null is returned when the write was refused, the device disconnected or
 * an error arrived.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BtleTRxCallableWriteCharacteristic implements Callable<BluetoothGattCharacteristic> {
	private static final String TAG = BtleTRxCallableWriteCharacteristic.class.getSimpleName();
	
	private BtleTRxBase mBtleTRxBase;
	private ArrayList<BtleTRxEvent> mTRxEventArrayList;
	private BluetoothDevice mBluetoothDevice;
	private BluetoothGattCharacteristic mCharacteristicWrite;
	private byte[] mValue;
	/**
	 * Filled from the listener's callback thread and read once by call. It can hold several
	 * elements if more than one matching event arrives, but only the first is taken.
	 */
	private LinkedBlockingQueue<BtleTRxCallableQueueElement> mBlockingQueue = new LinkedBlockingQueue<BtleTRxCallableQueueElement>();
	
	public BtleTRxCallableWriteCharacteristic(
			BtleTRxBase btleTRxBase,
			ArrayList<BtleTRxEvent> btleTRxEventArrayList,
			BluetoothDevice bluetoothDevice,
			BluetoothGattCharacteristic characteristicWrite,
			byte[] value) {
		super();
		this.mBtleTRxBase = btleTRxBase;
		this.mTRxEventArrayList = btleTRxEventArrayList;
		this.mBluetoothDevice = bluetoothDevice;
		this.mCharacteristicWrite = characteristicWrite;
		this.mValue = value;
	}
	
	@Override
	public BluetoothGattCharacteristic call() throws Exception {
		Log.d(TAG, "[MICOMM] BtleTRxCallableWriteCharacteristic mCharacteristicWrite = " + this.mCharacteristicWrite.getUuid());
		
		// Registering before the write means an acknowledgement that arrives before poll starts is
		// still queued rather than missed.
		this.mBtleTRxBase.registerTRxBaseListener(this.mBtleTRxBaseListener);
		
		boolean isSuccess;
		BtleTRxCallableQueueElement bluetoothTRXEventQueueElement = null;
		try {
			isSuccess = this.mBtleTRxBase.writeCharacteristic(this.mCharacteristicWrite, this.mValue);
			// When BtleTRxBase refuses the write, no callback is expected, so call skips the wait
			// and returns null.
			if (isSuccess) {
				// Long.MAX_VALUE seconds is effectively no time limit. Only a queued event, or an
				// interrupt that throws InterruptedException out of call, ends the wait.
				bluetoothTRXEventQueueElement = mBlockingQueue.poll(
						Long.MAX_VALUE, TimeUnit.SECONDS);
			}
		} finally {
			this.mBtleTRxBase.unregisterTRxBaseListener(this.mBtleTRxBaseListener);
		}
		
		BluetoothGattCharacteristic characteristic = null;
		if (isSuccess) {
			// Disconnect and error elements carry a null object, so both leave characteristic null
			// and skip the listeners.
			if (bluetoothTRXEventQueueElement != null) {
				if (bluetoothTRXEventQueueElement.getObject() != null) {
					characteristic = (BluetoothGattCharacteristic)
							bluetoothTRXEventQueueElement.getObject();
					
					if (this.mTRxEventArrayList != null) {
						synchronized (this.mTRxEventArrayList) {
							for (BtleTRxEvent trxEvent : this.mTRxEventArrayList)
								trxEvent.onCharacteristicWrite(this.mBluetoothDevice, characteristic);
						}
					}
				}
			}
		}
		
		return characteristic;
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
		public void onCharacteristicWrite(BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic characteristic) {
    		try {
    			// Matches on device address and characteristic UUID only, so a write to another
    			// same-UUID characteristic on that device is also accepted. A null device throws
    			// inside the try and is only printed.
    			if (characteristic != null &&
    					bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress()) &&
            			characteristic.getUuid().equals(mCharacteristicWrite.getUuid())) {
    				BtleTRxCallableQueueElement bluetoothTRXEventQueueElement = 
    						new BtleTRxCallableQueueElement(characteristic);
    				mBlockingQueue.put(bluetoothTRXEventQueueElement);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	@Override
    	public void onError(BluetoothDevice bluetoothDevice, int errorCode) {
    		try {
    			// The error code is set on the element but never read by call, which sees only the
    			// null object and returns null.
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
