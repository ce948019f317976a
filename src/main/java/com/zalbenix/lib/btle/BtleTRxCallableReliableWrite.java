/*
 * Runs one step of a reliable-write transaction on BtleTRxBase, chosen by the action code, and
 * reports 0 for success or -1 for failure. Begin and abort are single calls with no waiting.
 * Execute registers a listener, asks BtleTRxBase to execute, and blocks on a private queue until
 * the listener posts a completion, disconnect or error for the same device. Only a completion
 * carries a non-null object, so only it yields 0. An action code outside the three constants falls
 * through every branch and yields -1.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BtleTRxCallableReliableWrite implements Callable<Integer>{
	private static final String TAG = BtleTRxCallableReliableWrite.class.getSimpleName();
	/**
	 * Values for the action argument; call compares mAction against exactly these three.
	 */
	public static final int ACTION_BEGIN_RELIABLE_WRITE = 0;
	public static final int ACTION_ABORT_RELIABLE_WRITE = 1;
	public static final int ACTION_EXECUTE_RELIABLE_WRITE = 2;
	
	private BtleTRxBase mBtleTRxBase;
	private ArrayList<BtleTRxEvent> mTRxEventArrayList;
	private BluetoothDevice mBluetoothDevice;
	private int mAction;
	private LinkedBlockingQueue<BtleTRxCallableQueueElement> mBlockingQueue = new LinkedBlockingQueue<BtleTRxCallableQueueElement>();
	
	public BtleTRxCallableReliableWrite(
			BtleTRxBase btleTRxBase,
			ArrayList<BtleTRxEvent> btleTRxEventArrayList,
			BluetoothDevice bluetoothDevice,
			int action) {
		super();
		this.mBtleTRxBase = btleTRxBase;
		this.mTRxEventArrayList = btleTRxEventArrayList;
		this.mBluetoothDevice = bluetoothDevice;
		this.mAction = action;
	}
	
	@Override
	public Integer call() throws Exception {
		Log.d(TAG, "[MICOMM] BtleTRxCallableReliableWrite mAction = " + this.mAction);
		
		boolean isSuccess = false;
		
		if (this.mAction == ACTION_BEGIN_RELIABLE_WRITE) {
			isSuccess = this.mBtleTRxBase.beginReliableWrite();
		} 
		else if (this.mAction == ACTION_ABORT_RELIABLE_WRITE) {
			// Abort gives no result to check, so it is reported as success unconditionally.
			this.mBtleTRxBase.abortReliableWrite();
			isSuccess = true;
		}
		else if (this.mAction == ACTION_EXECUTE_RELIABLE_WRITE) {
			// Registering before executeReliableWrite means a completion that arrives quickly
			// still finds the listener and is queued rather than lost.
			this.mBtleTRxBase.registerTRxBaseListener(this.mBtleTRxBaseListener);
			
			BtleTRxCallableQueueElement bluetoothTRXEventQueueElement = null;
			try {
				// A refused request skips the wait, since no callback is expected; the result
				// stays false and call returns -1.
				isSuccess = this.mBtleTRxBase.executeReliableWrite();
				if (isSuccess) {
					bluetoothTRXEventQueueElement = mBlockingQueue.poll(
							Long.MAX_VALUE, TimeUnit.SECONDS);
				}
			} finally {
				// Unregistered on every path, including when the request was refused or the wait
				// is interrupted.
				this.mBtleTRxBase.unregisterTRxBaseListener(this.mBtleTRxBaseListener);
			}
			
			// Reached with true only after an accepted request. A null element, or one from a
			// disconnect or error whose object is null, turns the result into failure.
			if (isSuccess) {
				if (bluetoothTRXEventQueueElement == null || bluetoothTRXEventQueueElement.getObject() == null)
					isSuccess = false;
				else
					isSuccess = true;
			}
		}
		
		if (!isSuccess)
			return -1;
		else
			return 0;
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
		public void onReliableWriteCompleted(BluetoothDevice bluetoothDevice) {
    		try {
    			// The device itself is queued as the object; being non-null, it is what call reads
    			// as success.
    			if (bluetoothDevice != null &&
    					bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
    				BtleTRxCallableQueueElement bluetoothTRXEventQueueElement = 
    						new BtleTRxCallableQueueElement(bluetoothDevice);
    				mBlockingQueue.put(bluetoothTRXEventQueueElement);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	@Override
    	public void onError(BluetoothDevice bluetoothDevice, int errorCode) {
    		try {
    			// The error code is kept on the element, but call reads only its null object, so
    			// it returns -1 whatever the code was.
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
