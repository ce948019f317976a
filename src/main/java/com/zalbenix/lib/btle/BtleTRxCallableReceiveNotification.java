/*
 * Waits for one notification on a given characteristic of a given device, without sending any
 * request itself. call registers a listener on the shared BtleTRxBase, blocks on a private queue
 * that the listener fills, and unregisters once the wait ends. The listener feeds that queue from
 * three callbacks. A matching characteristic change carries the characteristic, while a disconnect
 * or error for the same device carries null, which makes call return null. The registered
 * BtleTRxEvent listeners hear of the change only when call gets a non-null result.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BtleTRxCallableReceiveNotification implements Callable<BluetoothGattCharacteristic>{
	private static final String TAG = BtleTRxCallableReceiveNotification.class.getSimpleName();
	private BtleTRxBase mBtleTRxBase;
	private ArrayList<BtleTRxEvent> mTRxEventArrayList;
	private BluetoothDevice mBluetoothDevice;
	private BluetoothGattCharacteristic mCharacteristicNotification;
	/**
	 * Hands events from the listener callbacks, which run on whatever thread BtleTRxBase calls
	 * them from, to the thread blocked in call. Each call reads only the first element taken.
	 */
	private LinkedBlockingQueue<BtleTRxCallableQueueElement> mBlockingQueue = new LinkedBlockingQueue<BtleTRxCallableQueueElement>();
	
	public BtleTRxCallableReceiveNotification(
			BtleTRxBase btleTRxBase,
			ArrayList<BtleTRxEvent> btleTRxEventArrayList,
			BluetoothDevice bluetoothDevice,
			BluetoothGattCharacteristic characteristicNotification) {
		super();
		this.mBtleTRxBase = btleTRxBase;
		this.mTRxEventArrayList = btleTRxEventArrayList;
		this.mBluetoothDevice = bluetoothDevice;
		this.mCharacteristicNotification = characteristicNotification;
	}
	
	@Override
	public BluetoothGattCharacteristic call() throws Exception {
		Log.d(TAG, "[MICOMM] BtleTRxCallableReceiveNotification mCharacteristicNotification = " + this.mCharacteristicNotification.getUuid());
		
		// The listener must be in place before the wait starts; a notification delivered before
		// this line is never queued and cannot end the wait.
		mBtleTRxBase.registerTRxBaseListener(this.mBtleTRxBaseListener);
		
		// Long.MAX_VALUE seconds makes this an effectively unbounded wait; only a matching
		// notification, a disconnect or an error for this device ends it, or an interrupt.
		BtleTRxCallableQueueElement bluetoothTRXEventQueueElement;
		try {
			bluetoothTRXEventQueueElement = mBlockingQueue.poll(
					Long.MAX_VALUE, TimeUnit.SECONDS);
		} finally {
			mBtleTRxBase.unregisterTRxBaseListener(this.mBtleTRxBaseListener);
		}
		
		BluetoothGattCharacteristic characteristic = null;
		if (bluetoothTRXEventQueueElement != null) {
			if (bluetoothTRXEventQueueElement.getObject() != null) {
				characteristic = (BluetoothGattCharacteristic)
						bluetoothTRXEventQueueElement.getObject();
				
				if (this.mTRxEventArrayList != null) {
        			// Iteration holds the list's monitor, so changes made elsewhere under the same
        			// lock wait until every listener has been called.
        			synchronized (this.mTRxEventArrayList) {
        				for (BtleTRxEvent trxEvent : this.mTRxEventArrayList)
        					trxEvent.onCharacteristicChanged(this.mBluetoothDevice, characteristic);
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
    			// A null device makes getAddress throw, which the catch below only prints, so no
    			// element is queued and the wait goes on.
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
    	public void onCharacteristicChanged(BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic characteristic) {
    		try {
    			// Matching is by device address and characteristic UUID only. A same-UUID
    			// characteristic under another service of the same device therefore also ends the
    			// wait.
    			if (characteristic != null &&
    					bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress()) && 
            			characteristic.getUuid().equals(mCharacteristicNotification.getUuid())) {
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
    			// The error code is stored on the element, but call reads only its null object, so
    			// any error for this device just yields null.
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
