/*
 * Runs a quality-check session against one BLE device. It unbonds, connects and asks the event
 * listeners for the data characteristic's UUID. It then turns on notifications for the QC
 * characteristic, bonds, and writes up to TEST_COUNT 20-byte packets without response while
 * measuring throughput. Each step is a callable submitted to the shared executor and awaited with
 * get(), so call() runs them strictly in order. The inner listener runs on other threads: it fills
 * the UUID fields, clears mLoop, wakes the blocking queue and records the peer's count from QC
 * notifications.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BtleTRxCallableLoopQc implements Callable<Integer> {
	private final static String TAG = BtleTRxCallableLoopQc.class.getSimpleName();
	private BtleTRxBase mBtleTRxBase;
	private ArrayList<BtleTRxEvent> mTRxEventArrayList;
	private ExecutorService mExecutor;
	private BluetoothDevice mBluetoothDevice;
	private String mUuidString;
	private int mId;
	private String mQcUuidString;
	private int mQcId;
	/**
	 * Written by listener callbacks on other threads and read by the loop in call(). Once it is
	 * false, the write loop ends after its current packet.
	 */
	private volatile boolean mLoop; 
	private Integer mCount;
	/**
	 * Last count decoded from a QC notification. It is only reported to listeners and plays no
	 * part in pass or fail.
	 */
	private volatile Integer mPeerCount;
	private Integer mPass;
	private Integer mFail;
	private Integer mBps;
	private Integer mPbps;
	
	/**
	 * The write loop stops once mCount reaches this value, so one session sends at most 300
	 * packets.
	 */
	private final static int TEST_COUNT = 300;
	
	/**
	 * Hand-off from the listener to call(): the listener puts one element per UUID response or
	 * failure, and call() takes one after its UUID request.
	 */
	private LinkedBlockingQueue<BtleTRxCallableQueueElement> mBlockingQueue = new LinkedBlockingQueue<BtleTRxCallableQueueElement>();
	BluetoothGattCharacteristic mCharacteristic;
	BluetoothGattCharacteristic mQcCharacteristic;

	public BtleTRxCallableLoopQc(BtleTRxBase trxBase, ArrayList<BtleTRxEvent> trxEventArrayList, ExecutorService executor, BluetoothDevice bluetoothDevice, String qcUuidString, int qcId) {
		mBtleTRxBase = trxBase;
		mTRxEventArrayList = trxEventArrayList;
		mExecutor = executor;
		mLoop = true;
		mBluetoothDevice = bluetoothDevice;
		mUuidString = null;
		mId = 0;
		mQcUuidString = qcUuidString;
		mQcId = qcId;
		mCount = 0;
		mPeerCount = 0;
		mPass = 0;
		mFail = 0;
		mBps = 0;
		mPbps = 0;
	}
	
	@Override
	public Integer call() throws Exception {
		// Registered before the first step so that disconnect, cancel and error callbacks from any
		// step already reach this instance.
		mBtleTRxBase.registerTRxBaseListener(mBtleTRxBaseListener);
		// The first step removes any existing bond. Only ACTION_ON_NOT_BONDED lets the session go
		// on; any other result reports STOP and returns the untouched count of 0.
		Callable callable = new BtleTRxCallableBond(mBtleTRxBase, null, false, mBluetoothDevice);
		Future<Integer> future = mExecutor.submit(callable);
		Integer result = future.get();
		if (result != BtleTRxCallableBond.ACTION_ON_NOT_BONDED) {
			mBtleTRxBase.unregisterTRxBaseListener(mBtleTRxBaseListener);
			if (mTRxEventArrayList != null) {
				synchronized(mTRxEventArrayList) {
					for(BtleTRxEvent trxEvent : mTRxEventArrayList) {
						trxEvent.onLoopQc(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_STOP, mCount, mPass, mFail, mBps, mPbps, mPeerCount);
					}
				}
			}
			return mCount;
		}

		if (mTRxEventArrayList != null) {
			synchronized(mTRxEventArrayList) {
				for(BtleTRxEvent trxEvent : mTRxEventArrayList) {
					trxEvent.onLoopQc(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_CONNECTING, mCount, mPass, mFail, mBps, mPbps, mPeerCount);
				}
			}
		}
		
		callable = new BtleTRxCallableConnect(mBtleTRxBase, null, true, mBluetoothDevice);
		future = mExecutor.submit(callable);
		result = future.get();

		// On any other connect result the data steps are skipped, but the disconnect, unbond and
		// STOP steps below still run.
		if (result == BtleTRxCallableConnect.ACTION_ON_CONNECTED) {
			BluetoothGatt bluetoothGatt = mBtleTRxBase.getBluetoothGatt();
			if (bluetoothGatt != null) {
				if (mTRxEventArrayList != null) {
					synchronized(mTRxEventArrayList) {
						for(BtleTRxEvent trxEvent : mTRxEventArrayList) {
							// Listeners are expected to answer through onUuidResponse, which sets
							// mUuidString and mId before the poll below returns.
							trxEvent.onUuidRequest(mBtleTRxBase.getBluetoothGatt(), BtleTRxEvent.UUID_REQUEST_TYPE_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
						}
					}
				}	
				
				//Wait for the UUID response from the listener
				BtleTRxCallableQueueElement queueElement = mBlockingQueue.poll(Long.MAX_VALUE, TimeUnit.SECONDS);
				// A disconnect, error or cancel also puts an element, with a non-success code.
				// That ends the wait and skips straight to the disconnect step.
				if (queueElement != null && queueElement.getErrorCode() == BluetoothGatt.GATT_SUCCESS) {
					//Search for the QC characteristic
					for (BluetoothGattService bluetoothGattService : bluetoothGatt.getServices()) {
						//Find the characteristic
						BluetoothGattCharacteristic bluetoothGattCharacteristic = mBtleTRxBase.findCharacteristic(bluetoothGattService, mQcUuidString, mQcId);
						// The first match across the services wins.
						if(bluetoothGattCharacteristic != null) {
							mQcCharacteristic = bluetoothGattCharacteristic;
							break;
						}
					}
					//Enable notifications on the QC characteristic
					if (mQcCharacteristic == null) {
						// Without a QC characteristic the loop is disabled, but the data
						// characteristic is still looked up.
						mLoop = false;						
					} else {
						callable = new BtleTRxCallableSetCharacteristicNotification(mBtleTRxBase, null, mExecutor, mBluetoothDevice, mQcCharacteristic, true, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
						result = (int)mExecutor.submit(callable).get();
						if (result == BluetoothGatt.GATT_SUCCESS) {
							// The two-byte command is written only after notifications are on.
							// Here and in the loop, a null result from a write callable counts as
							// failure.
							callable = new BtleTRxCallableWriteCharacteristic(mBtleTRxBase, null, mBluetoothDevice, mQcCharacteristic, new byte[]{0x01,0x01});
							
							if (null == mExecutor.submit(callable).get()) {
								mLoop = false;
							}
							
							//Force the pairing
							callable = new BtleTRxCallableBond(mBtleTRxBase, null, true, mBluetoothDevice);
							result = (int)mExecutor.submit(callable).get();
							// Any failure among these QC steps only clears mLoop; the remaining
							// steps still run.
							if (result != BtleTRxCallableBond.ACTION_ON_BONDED) {
								mLoop = false; 
							}
							
							//Write an empty value to the QC characteristic
							callable = new BtleTRxCallableWriteCharacteristic(mBtleTRxBase, null, mBluetoothDevice, mQcCharacteristic, new byte[]{});
							if (null == mExecutor.submit(callable).get()) {
								mLoop = false;
							}
						} else {
							mLoop = false;
						}
					}	
					
					//Search for the characteristic
					for (BluetoothGattService bluetoothGattService : bluetoothGatt.getServices()) {
						//Find the characteristic
						BluetoothGattCharacteristic bluetoothGattCharacteristic = mBtleTRxBase.findCharacteristic(bluetoothGattService, mUuidString, mId);
						if(bluetoothGattCharacteristic != null) {
							mCharacteristic = bluetoothGattCharacteristic;
							break;
						}
					}
					// The loop body dereferences mCharacteristic, so clearing mLoop here keeps the
					// loop from starting without it.
					if (mCharacteristic == null) {
						mLoop = false;
					}
					// tPrev never moves, so mBps is the average since the loop began; tPeakPrev
					// restarts with each peak window.
					long tPrev = System.currentTimeMillis();
					long tCurr;

					long tPeakPrev = System.currentTimeMillis();
					long peakBits = 0;

					long bits = 0;
					while (mLoop == true) {
						//write characteristic
						++mCount;
						// Every byte of the payload is the low byte of mCount. For example, count
						// 257 fills all 20 bytes with 0x01.
						byte[] value = new byte[20];
						for (int i = 0; i < 20; ++i) {
							value[i] = (byte)(mCount & 0xff);
						}
						mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						callable = new BtleTRxCallableWriteCharacteristic(mBtleTRxBase, null, mBluetoothDevice, mCharacteristic, value);
						if (null != mExecutor.submit(callable).get()) {
							++mPass;
							// 20 bytes times 8 gives 160 bits, counted only for writes that
							// passed.
							bits += 160;
							peakBits += 160;
						} else {
							++mFail;
						}
					
						tCurr = System.currentTimeMillis();
					
						// The guard skips the division when no millisecond has passed since tPrev.
						if (tCurr > tPrev) {
							// Example: 50 passed writes give 8000 bits; over 2000 ms that yields
							// 1000 * 8000 / 2000 = 4000.
							mBps = (int)(1000L * bits / ((int)(tCurr - tPrev)));
						}
						if (tCurr > tPeakPrev) {
							// The peak figure is recomputed only when a window is longer than 3000
							// ms, then the window restarts. Example: 12800 bits over 3200 ms gives
							// 4000.
							if ((tCurr - tPeakPrev) > 3000) {
								mPbps = (int)(1000L * peakBits / ((int)(tCurr - tPeakPrev)));
								tPeakPrev = tCurr;
								peakBits = 0;
							}
						}
						
						if (mTRxEventArrayList != null) {
							synchronized(mTRxEventArrayList) {
								for(BtleTRxEvent trxEvent : mTRxEventArrayList) {
									trxEvent.onLoopQc(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_QC, mCount, mPass, mFail, mBps, mPbps, mPeerCount);
								}
							}
						}
						
						// The loop can also end earlier when a listener callback clears mLoop.
						if (mCount >= TEST_COUNT) {
							mLoop = false;
						}
					}
					
					//Write an empty value to the QC characteristic
					if (mQcCharacteristic != null) {
						// Sends the same empty value as before the loop once the loop ends, if a
						// QC characteristic was found.
						callable = new BtleTRxCallableWriteCharacteristic(mBtleTRxBase, null, mBluetoothDevice, mQcCharacteristic, new byte[]{});
						if (null == mExecutor.submit(callable).get()) {
							mLoop = false;
						}
					}
				}
			}
			
			if (mTRxEventArrayList != null) {
				synchronized(mTRxEventArrayList) {
					for(BtleTRxEvent trxEvent : mTRxEventArrayList) {
						trxEvent.onLoopQc(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_DISCONNECTING, mCount, mPass, mFail, mBps, mPbps, mPeerCount);
					}
				}
			}
			// Disconnecting is attempted after any successful connect, whatever happened in
			// between; its result changes nothing.
			callable = new BtleTRxCallableConnect(mBtleTRxBase, null, false, mBluetoothDevice);
			future = mExecutor.submit(callable);
			result = future.get();
			if (result == BtleTRxCallableConnect.ACTION_ON_DISCONNECTED) {
			}

			callable = new BtleTRxCallableBond(mBtleTRxBase, null, false, mBluetoothDevice);
			future = mExecutor.submit(callable);
			result = future.get();
			// If the device is still bonded after this unbond step, the return value becomes -1
			// instead of the packet count.
			if (result != BtleTRxCallableBond.ACTION_ON_NOT_BONDED) {
				mCount = -1;
			}

			Thread.sleep(1000);
		}
		mBtleTRxBase.unregisterTRxBaseListener(mBtleTRxBaseListener);
		if (mTRxEventArrayList != null) {
			synchronized(mTRxEventArrayList) {
				for(BtleTRxEvent trxEvent : mTRxEventArrayList) {
					trxEvent.onLoopQc(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_STOP, mCount, mPass, mFail, mBps, mPbps, mPeerCount);
				}
			}
		}
		return mCount;
	}
	
	private BtleTRxBaseListener mBtleTRxBaseListener = new BtleTRxBaseListener() {
		@Override
		public void onDisconnected(BluetoothDevice bluetoothDevice) {
			try {
				if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
					mLoop = false;
					// Code 10 differs from GATT_SUCCESS, so the check after the poll in call()
					// skips the whole data branch.
					BtleTRxCallableQueueElement queueElement = new BtleTRxCallableQueueElement(null);
					queueElement.setErrorCode(10);
					mBlockingQueue.put(queueElement);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
			// Accepts only notifications from this device's QC characteristic whose first byte is
			// 0x01.
			if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress()) &&
				bluetoothGattCharacteristic.getUuid().equals(mQcCharacteristic.getUuid()) &&
				bluetoothGattCharacteristic.getValue()[0] == (byte)0x01) {
				// Bytes 1 to 4 are read little-endian, and the masks drop the sign extension of
				// each byte. Example: 0x2C, 0x01, 0x00, 0x00 gives 0x012C = 300.
				mPeerCount = (bluetoothGattCharacteristic.getValue()[1] & 0xFF) | 
						   (bluetoothGattCharacteristic.getValue()[2] << 8 & 0xFF00) | 
						   (bluetoothGattCharacteristic.getValue()[3] << 16 & 0xFF0000) | 
						   (bluetoothGattCharacteristic.getValue()[4] << 24 & 0xFF000000);
				Log.d(TAG, "[MICOMM] Received count = " + String.valueOf(mPeerCount));
			}
		}

		public void onError(BluetoothDevice bluetoothDevice, int errorCode) {
			try {
				if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
					mLoop = false;
					BtleTRxCallableQueueElement queueElement = new BtleTRxCallableQueueElement(null);
					queueElement.setErrorCode(10);
					mBlockingQueue.put(queueElement);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void onCancel(BluetoothDevice bluetoothDevice, int reason) {
			try {
				if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
					mLoop = false;
					BtleTRxCallableQueueElement queueElement = new BtleTRxCallableQueueElement(null);
					queueElement.setErrorCode(10);
					mBlockingQueue.put(queueElement);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void onUuidResponse(BluetoothDevice bluetoothDevice, String uuid, int id) {
			try {
				// Unlike the other callbacks, this one does not check bluetoothDevice for null
				// first.
				if (bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
					//Save the UUID
					mUuidString = uuid;
					mId = id;
				
					//Construct an event
					BtleTRxCallableQueueElement queueElement = new BtleTRxCallableQueueElement(null);
					// The success code lets call() go on to the characteristic lookups with the
					// saved UUID and id.
					queueElement.setErrorCode(BluetoothGatt.GATT_SUCCESS);
					mBlockingQueue.put(queueElement);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};	
}
