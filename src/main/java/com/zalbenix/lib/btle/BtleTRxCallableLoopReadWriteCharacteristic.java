/*
 * Runs a repeating write-then-read test on one GATT characteristic of a single device and reports
 * progress to a shared list of BtleTRxEvent observers. call() connects through a
 * BtleTRxCallableConnect submitted to mExecutor. It then asks the observers to choose a readable
 * and writable characteristic and blocks on mBlockingQueue until the registered listener answers.
 * Each pass writes one byte derived from mCount, reads it back and counts a pass or a fail. The
 * loop runs until a disconnect, error or cancel callback for this device clears mLoop; call() then
 * disconnects, unregisters the listener and returns the iteration count.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BtleTRxCallableLoopReadWriteCharacteristic implements Callable<Integer> {
	private final static String TAG = BtleTRxCallableLoopReadWriteCharacteristic.class.getSimpleName();
	private BtleTRxBase mBtleTRxBase;
	private ArrayList<BtleTRxEvent> mTRxEventArrayList;
	private ExecutorService mExecutor;
	private BluetoothDevice mBluetoothDevice;
	/**
	 * Request UUID and id, overwritten by onUuidResponse before the characteristic search uses
	 * them.
	 */
	private String mUuidString;
	private int mId;
	/**
	 * Starts null and is set by the search in call(); if no service matches, the loop never runs.
	 */
	BluetoothGattCharacteristic mCharacteristic;
	/**
	 * Each reported iteration adds exactly one to either mPass or mFail, so mPass + mFail equals
	 * mCount in every progress report.
	 */
	private Integer mCount;
	private Integer mPass;
	private Integer mFail;
	/**
	 * Hands listener callbacks to call(), which takes exactly one element, right after sending the
	 * UUID request.
	 */
	private LinkedBlockingQueue<BtleTRxCallableQueueElement> mBlockingQueue = new LinkedBlockingQueue<BtleTRxCallableQueueElement>();
	/**
	 * Every callback acts only when the device address equals mBluetoothDevice's address, so
	 * events for other devices sharing mBtleTRxBase are ignored.
	 */
	private BtleTRxBaseListener mBtleTRxBaseListener  = new BtleTRxBaseListener() {
		
		@Override
		public void onUuidResponse(BluetoothDevice bluetoothDevice, String uuidString,
				int id) {
			try {
				if (bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
					/* Respond to our Request */
					mUuidString = uuidString;
					mId = id;
					BtleTRxCallableQueueElement btleTRxCallableQueueElement = new BtleTRxCallableQueueElement(null);
					btleTRxCallableQueueElement.setErrorCode(BluetoothGatt.GATT_SUCCESS);
					// GATT_SUCCESS here is what lets call() go on to the characteristic search.
					mBlockingQueue.put(btleTRxCallableQueueElement);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		
		@Override
		public void onDisconnected(BluetoothDevice bluetoothDevice) {
			try {
				if ((bluetoothDevice != null) && bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
					// Clearing mLoop ends the while loop after its current iteration. The queued
					// non-success element also wakes call() if it is still waiting for the UUID
					// answer, and makes it skip the search and go straight to disconnecting.
					mLoop = false; // Cancel Loop
					BtleTRxCallableQueueElement btleTRxCallableQueueElement = new BtleTRxCallableQueueElement(null);
					btleTRxCallableQueueElement.setErrorCode(10);
					mBlockingQueue.put(btleTRxCallableQueueElement);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onError(BluetoothDevice bluetoothDevice, int error) {
			try {
				if ((bluetoothDevice != null) && bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
					mLoop = false; // Cancel Loop
					BtleTRxCallableQueueElement btleTRxCallableQueueElement = new BtleTRxCallableQueueElement(null);
					btleTRxCallableQueueElement.setErrorCode(10);
					mBlockingQueue.put(btleTRxCallableQueueElement);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onCancel(BluetoothDevice bluetoothDevice, int reason) {
			try {
				if ((bluetoothDevice != null) && bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
					mLoop = false; // Cancel Loop
					BtleTRxCallableQueueElement btleTRxCallableQueueElement = new BtleTRxCallableQueueElement(null);
					btleTRxCallableQueueElement.setErrorCode(10);
					mBlockingQueue.put(btleTRxCallableQueueElement);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};

	/**
	 * Volatile because the listener callbacks write it while call() reads it in its loop
	 * condition.
	 */
	private volatile boolean mLoop = true;
	
	public BtleTRxCallableLoopReadWriteCharacteristic(BtleTRxBase btleTRxBase, ArrayList<BtleTRxEvent> btleTRxEventArrayList,
			ExecutorService btleTRxExecutor,
			BluetoothDevice bluetoothDevice,
			String uuidString,
			int id) {
		mBtleTRxBase = btleTRxBase;
		mTRxEventArrayList = btleTRxEventArrayList;
		mExecutor = btleTRxExecutor;
		mBluetoothDevice = bluetoothDevice;
		mUuidString = uuidString;
		mId = id;
		mCount = 0;
		mPass = 0;
		mFail = 0;
	}
	
	@Override
	public Integer call() throws Exception {
		// Register Listener
		mBtleTRxBase.registerTRxBaseListener(mBtleTRxBaseListener);
		
		if (mTRxEventArrayList != null)	{
			// Observers are notified while holding the list's monitor, so this does not interleave
			// with other code that synchronizes on the same list.
			synchronized (mTRxEventArrayList) {
				for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
					btleTRxEvent.onLoopReadWriteCharacteristic(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_CONNECTING, mCount, mPass, mFail);
				}				
			}
		}
		
		// Connect
		Callable<Integer> callableConnect = new BtleTRxCallableConnect(mBtleTRxBase, null, true, mBluetoothDevice);
		Future<Integer> futureConnect = mExecutor.submit(callableConnect);
		// Blocks until the connect callable finishes; if this callable itself runs on mExecutor,
		// the executor needs a second free thread or get() never returns.
		Integer result1 = futureConnect.get();
		
		// Any other result skips straight to unregistering and the STOP report, and call() returns
		// 0.
		if (result1 == BtleTRxCallableConnect.ACTION_ON_CONNECTED) {
			BluetoothGatt bluetoothGatt = mBtleTRxBase.getBluetoothGatt();
			if (bluetoothGatt != null) {
				if (mTRxEventArrayList != null)	{
					synchronized (mTRxEventArrayList) {
						for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
							// Asks observers for a characteristic having both PROPERTY_READ and
							// PROPERTY_WRITE; the answer must come back through onUuidResponse.
							btleTRxEvent.onUuidRequest(mBtleTRxBase.getBluetoothGatt(), BtleTRxEvent.UUID_REQUEST_TYPE_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
						}				
					}
				}
				
				// Wait for UUID Response
				BtleTRxCallableQueueElement returnedBtleTRxCallableQueueElement = mBlockingQueue.poll(Long.MAX_VALUE, TimeUnit.SECONDS);
				// A disconnect, error or cancel element carries a code other than GATT_SUCCESS and
				// skips the search and the loop.
				if ((returnedBtleTRxCallableQueueElement != null) && (returnedBtleTRxCallableQueueElement.getErrorCode() == BluetoothGatt.GATT_SUCCESS)) {
					// Get the Characteristic
					List<BluetoothGattService> bluetoothGattServices = bluetoothGatt.getServices();
					for (BluetoothGattService bluetoothGattService : bluetoothGattServices) {
						// The first service in which findCharacteristic matches the UUID and id
						// wins.
						BluetoothGattCharacteristic bluetoothGattCharacteristic = mBtleTRxBase.findCharacteristic(bluetoothGattService, mUuidString, mId);
						if (bluetoothGattCharacteristic != null) {
							mCharacteristic = bluetoothGattCharacteristic;
							break;
						}
					} // for (BluetoothGattService bluetoothGattService : bluetoothGattServices)	

					if (mCharacteristic == null) {
						mLoop = false;
					}
					
					// Loop
					while (mLoop) {
						mCount++;
						
						// Write Characteristic
						byte[] byteValue = new byte[1];
						// Only the low 8 bits are written, so the value repeats every 256 passes:
						// mCount 300 writes 44, and mCount 256 writes 0.
						byteValue[0] = (byte)(mCount & 0xff);
						Callable<BluetoothGattCharacteristic> callableWriteCharacteristic = new BtleTRxCallableWriteCharacteristic(mBtleTRxBase, null, mBluetoothDevice, mCharacteristic, byteValue);
						Future<BluetoothGattCharacteristic> futureWriteCharacteristic = mExecutor.submit(callableWriteCharacteristic);
						// A null result from the write counts as a fail, and no read is attempted.
						BluetoothGattCharacteristic btleCharacteristic1 = futureWriteCharacteristic.get();
						if (btleCharacteristic1 != null) {
							Callable<BluetoothGattCharacteristic> callableReadCharacteristic = new BtleTRxCallableReadCharacteristic(mBtleTRxBase, null, mBluetoothDevice, mCharacteristic);
							Future<BluetoothGattCharacteristic> futureReadCharacteristic = mExecutor.submit(callableReadCharacteristic);
							BluetoothGattCharacteristic btleCharacteristic2 = futureReadCharacteristic.get();		
							if (btleCharacteristic2 != null) {
								// Only the first byte is compared; with mCount 5, a read returning
								// 5 adds a pass and anything else adds a fail.
								if (byteValue[0] == btleCharacteristic2.getValue()[0]) {
									mPass++;
								} else {
									mFail++;
								}
							} else {
								mFail++;
							}							
						} else {
							mFail++;
						}

						if (mTRxEventArrayList != null) {
							synchronized (mTRxEventArrayList) {
								for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
									btleTRxEvent.onLoopReadWriteCharacteristic(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_READ_WRITE_CHARACTERISTIC, mCount, mPass, mFail);
								}				
							}
						}
						
					} // while (mLoop)
				} // if (returnedBtleTRxCallableQueueElement.getErrorCode() == BluetoothGatt.GATT_SUCCESS)

			} // if (bluetoothGatt != null)
		
			// Disconnect
			if (mTRxEventArrayList != null)	{
				// Disconnecting is reported and done whenever the connect succeeded, even if the
				// GATT was null or no UUID answer came.
				synchronized (mTRxEventArrayList) {
					for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
						btleTRxEvent.onLoopReadWriteCharacteristic(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_DISCONNECTING, mCount, mPass, mFail);
					}				
				}
			}
			// Same callable as the connect, with false in place of true, used here to disconnect.
			callableConnect = new BtleTRxCallableConnect(mBtleTRxBase, null, false, mBluetoothDevice);
			futureConnect = mExecutor.submit(callableConnect);
			result1 = futureConnect.get();
			if (result1 == BtleTRxCallableConnect.ACTION_ON_DISCONNECTED) {
			}
			
			// Wait (Delay)
			Thread.sleep(1000);
		} // if (result1 == BtleTRxCallableConnect.ACTION_ON_CONNECTED)
		
		// Unregister Listener
		mBtleTRxBase.unregisterTRxBaseListener(mBtleTRxBaseListener);

		// Done!
		if (mTRxEventArrayList != null)	{
			synchronized (mTRxEventArrayList) {
				for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
					btleTRxEvent.onLoopReadWriteCharacteristic(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_STOP, mCount, mPass, mFail);
				}				
			}
		}
		
		// Number of iterations started: 0 if the connect failed or no characteristic was found.
		return mCount; // Return Count on Terminated
	}
}
