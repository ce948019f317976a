/*
 * Connects to one BLE device and then, until a disconnect or cancel is reported, keeps running
 * random operations on it and counting pass and fail. Each round picks a random characteristic
 * from the discovered services and a random operation its properties allow. Each step is a
 * callable submitted to the shared executor and awaited, so call() runs them in sequence. The
 * inner listener only clears the volatile mLoop. Progress goes to every BtleTRxEvent under a lock
 * on the event list, and the total number of attempts is returned.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

public class BtleTRxCallableLoopRandomAccess implements Callable<Integer> {
	private final static String TAG = BtleTRxCallableLoopRandomAccess.class.getSimpleName();
	private BtleTRxBase mBtleTRxBase;
	private ArrayList<BtleTRxEvent> mTRxEventArrayList;
	private ExecutorService mExecutor;
	private BluetoothDevice mBluetoothDevice;
	/**
	 * Only onDisconnected and onCancel set this to false. The loop has no count limit, so it runs
	 * until one of them fires.
	 */
	private volatile boolean mLoop; 
	private Integer mCount;
	private Integer mPass;
	private Integer mFail;
	Random mRand;

	private LinkedBlockingQueue<BtleTRxCallableQueueElement> mBlockingQueue = new LinkedBlockingQueue<BtleTRxCallableQueueElement>();
	BluetoothGattCharacteristic mCharacteristic;

	public BtleTRxCallableLoopRandomAccess(BtleTRxBase trxBase, ArrayList<BtleTRxEvent> trxEventArrayList, ExecutorService executor, BluetoothDevice bluetoothDevice) {
		mBtleTRxBase = trxBase;
		mTRxEventArrayList = trxEventArrayList;
		mExecutor = executor;
		mLoop = true;
		mBluetoothDevice = bluetoothDevice;
		mCount = 0;
		mPass = 0;
		mFail = 0;
		mRand = new Random();
		// Seeded with the current time, so each run follows a different sequence of picks.
		mRand.setSeed(System.currentTimeMillis());
	}
	
	@Override
	public Integer call() throws Exception {
		mBtleTRxBase.registerTRxBaseListener(mBtleTRxBaseListener);
		
		if (mTRxEventArrayList != null) {
			synchronized(mTRxEventArrayList) {
				for(BtleTRxEvent trxEvent : mTRxEventArrayList) {
					trxEvent.onLoopRandomAccess(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_CONNECTING, mCount, mPass, mFail);
				}
			}
		}
		
		Callable callable = new BtleTRxCallableConnect(mBtleTRxBase, null, true, mBluetoothDevice);
		Future<Object> future = mExecutor.submit(callable);
		// The future is typed Object, so the connect status is cast back to Integer.
		Integer result = (Integer)future.get();

		// If the connect fails, the loop and the disconnect step are skipped, and only the STOP
		// event is sent.
		if (result == BtleTRxCallableConnect.ACTION_ON_CONNECTED) {
			BluetoothGatt bluetoothGatt = mBtleTRxBase.getBluetoothGatt();
			if (bluetoothGatt != null) {
				while (mLoop == true) {
					//Create random access object
					++mCount;
					callable = getRandomAccessCallable(bluetoothGatt);
					// A characteristic that allows no operation gives no callable and counts as a fail.
					Object objectResult = (callable == null) ? null : mExecutor.submit(callable).get();
					// An Integer result is a GATT status, and only GATT_SUCCESS passes. A
					// characteristic result also passes; anything else, including null, fails.
					if (objectResult instanceof Integer) {
						if ((Integer)objectResult == BluetoothGatt.GATT_SUCCESS) {
							++mPass;
						} else {
							++mFail;
						}
					} else if (objectResult instanceof BluetoothGattCharacteristic) {
						++mPass;
					} else {
						++mFail;
					}
					if (mTRxEventArrayList != null) {
						synchronized(mTRxEventArrayList) {
							for(BtleTRxEvent trxEvent : mTRxEventArrayList) {
								trxEvent.onLoopRandomAccess(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_RANDOM_ACCESS, mCount, mPass, mFail);
							}
						}
					}
				}
			}

			// Reached once mLoop is cleared, or at once if getBluetoothGatt returned null.
			if (mTRxEventArrayList != null) {
				synchronized(mTRxEventArrayList) {
					for(BtleTRxEvent trxEvent : mTRxEventArrayList) {
						trxEvent.onLoopRandomAccess(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_DISCONNECTING, mCount, mPass, mFail);
					}
				}
			}
			callable = new BtleTRxCallableConnect(mBtleTRxBase, null, false, mBluetoothDevice);
			future = mExecutor.submit(callable);
			result = (Integer)future.get();
			if (result == BtleTRxCallableConnect.ACTION_ON_DISCONNECTED) {
			}
			Thread.sleep(1000);
		}
		mBtleTRxBase.unregisterTRxBaseListener(mBtleTRxBaseListener);
		if (mTRxEventArrayList != null) {
			synchronized(mTRxEventArrayList) {
				for(BtleTRxEvent trxEvent : mTRxEventArrayList) {
					trxEvent.onLoopRandomAccess(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_STOP, mCount, mPass, mFail);
				}
			}
		}
		return mCount;
	}
	
	private BtleTRxBaseListener mBtleTRxBaseListener = new BtleTRxBaseListener() {
		@Override
		public void onDisconnected(BluetoothDevice bluetoothDevice) {
			if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
				mLoop = false;
			}
		}

		// Errors do not stop the loop; only a disconnect or cancel does.
		public void onError(BluetoothDevice bluetoothDevice, int errorCode) {
			if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
			}
		}

		public void onCancel(BluetoothDevice bluetoothDevice, int reason) {
			if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
				mLoop = false;
			}
		}
	};	
	
	private Callable getRandomAccessCallable(BluetoothGatt bluetoothGatt) {
		Callable callable = null;
		byte[] param;
		BluetoothGattCharacteristic bluetoothGattCharacteristic;
		int randProperty;
		boolean randTrueFalse;
		
		// Coin flip that decides whether a notify or indicate step enables or disables the
		// subscription.
		if (mRand.nextInt(2) == 0) {
			randTrueFalse = false;
		} else {
			randTrueFalse = true;
		}
		
		bluetoothGattCharacteristic = getRandomCharacteristic(bluetoothGatt);
		randProperty = getRandomOperation(bluetoothGattCharacteristic);
		
		// The log line joins the UUID and the instance id with no separator.
		Log.d(TAG, "[MICOMM] getRandCharacteristic = " + bluetoothGattCharacteristic.getUuid().toString() + "" + bluetoothGattCharacteristic.getInstanceId() + ", randProperty = " + randProperty + ", randTrueFalse = " + randTrueFalse);

		switch (randProperty) {
		case BluetoothGattCharacteristic.PROPERTY_READ:
			callable = new BtleTRxCallableReadCharacteristic(mBtleTRxBase, null, mBluetoothDevice, bluetoothGattCharacteristic);
			break;
		case BluetoothGattCharacteristic.PROPERTY_WRITE:
			param = new byte[1];
			// The one-byte payload is the low byte of the attempt count. For example, attempt 300
			// writes 0x2C.
			param[0] = (byte)(mCount & 0xff);
			// The write type is set on the shared characteristic object on every write, because
			// the same characteristic may last have been written with the other type.
			bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			callable = new BtleTRxCallableWriteCharacteristic(mBtleTRxBase, null, mBluetoothDevice, bluetoothGattCharacteristic, param);
			break;
		case BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE:
			param = new byte[1];
			param[0] = (byte)(mCount & 0xff);
			bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			callable = new BtleTRxCallableWriteCharacteristic(mBtleTRxBase, null, mBluetoothDevice, bluetoothGattCharacteristic, param);
			break;
		case BluetoothGattCharacteristic.PROPERTY_NOTIFY:
			callable = new BtleTRxCallableSetCharacteristicNotification(mBtleTRxBase, null, mExecutor, mBluetoothDevice, bluetoothGattCharacteristic, randTrueFalse, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
			break;
		case BluetoothGattCharacteristic.PROPERTY_INDICATE:
			callable = new BtleTRxCallableSetCharacteristicNotification(mBtleTRxBase, null, mExecutor, mBluetoothDevice, bluetoothGattCharacteristic, randTrueFalse, BluetoothGattCharacteristic.PROPERTY_INDICATE);
			break;
		}
		return callable;
	}
	
	private BluetoothGattCharacteristic getRandomCharacteristic(BluetoothGatt bluetoothGatt) {
		int allCharacteristicCount = 0, randCharacteristic;
		BluetoothGattCharacteristic bluetoothGattCharacteristic = null;

		for (BluetoothGattService bluetoothGattService: bluetoothGatt.getServices()) {
			// The total must be positive: Random.nextInt throws IllegalArgumentException for a
			// bound of 0, so a device with no characteristics fails here.
			allCharacteristicCount += bluetoothGattService.getCharacteristics().size();
		}

		// Picks a 1-based position across all services. Example: services with 3 and 5
		// characteristics give 1 to 8. For 5, the first service is passed and 5 - 3 = 2 selects
		// index 1 of the second.
		randCharacteristic = mRand.nextInt(allCharacteristicCount) + 1;
		for (BluetoothGattService bluetoothGattService: bluetoothGatt.getServices()) {
			if (randCharacteristic <= bluetoothGattService.getCharacteristics().size()) {
				bluetoothGattCharacteristic = bluetoothGattService.getCharacteristics().get(randCharacteristic - 1);
				break;
			} else {
				randCharacteristic -= bluetoothGattService.getCharacteristics().size();
			}
		}
		return bluetoothGattCharacteristic;
	}
	
	private int getRandomOperation(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
		int charProperty = bluetoothGattCharacteristic.getProperties();
		
		ArrayList<Integer> arrayList = new ArrayList<Integer>();
		
		// Each allowed operation is added once, so all of them are equally likely to be picked.
		if ((charProperty & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
			arrayList.add(BluetoothGattCharacteristic.PROPERTY_READ);
		}
		if ((charProperty & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE) {
			arrayList.add(BluetoothGattCharacteristic.PROPERTY_WRITE);
		}
		if ((charProperty & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
			arrayList.add(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
		}
		if ((charProperty & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
			arrayList.add(BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		}
		if ((charProperty & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
			arrayList.add(BluetoothGattCharacteristic.PROPERTY_INDICATE);
		}
		
		if (arrayList.isEmpty()) {
			// Returns 0 when the properties allow none of the five operations.
			return 0;
		}
		int randIdx = mRand.nextInt(arrayList.size());
		return arrayList.get(randIdx);
	}
}
