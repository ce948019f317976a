/*
 * Runs one Bluetooth LE notification session for a single device as a Callable. It connects, asks
 * the event listeners which notifiable characteristic to use, enables notifications on it, then
 * idles until a disconnect, error or cancel callback clears the loop flag, and finally
 * disconnects. The anonymous base listener passes results to call() through the blocking queue: a
 * success element on a UUID response, and an element with code 10 on disconnect, error or cancel.
 * Each matching notification updates an average bit rate and a peak bit rate over windows of about
 * one second, and these are reported to every event listener with each state change.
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

public class BtleTRxCallableLoopNotification implements Callable<Integer> {
	private static final String TAG = BtleTRxCallableLoopNotification.class.getSimpleName();

	/**
	 * Stays null until call() finds the characteristic named by the UUID response;
	 * onCharacteristicChanged compares incoming UUIDs against it.
	 */
	BluetoothGattCharacteristic mCharacteristic;

	private BtleTRxBase mBtleTRxBase;
	private ArrayList<BtleTRxEvent> mTRxEventArrayList;
	private ExecutorService mExecutor;
	private BluetoothDevice mBluetoothDevice;
	private String mUuidString;
	private int mId;

	private Integer mCount;
	private Integer mBps;
	private Integer mPbps;

	private Integer mNotificationCount;

	/**
	 * Start of the averaging period, set once just before the idle loop, so mBps is the average
	 * since notifications were enabled.
	 */
	long mTimePrev;
	/**
	 * Start of the current peak window; it is reset once a window has run longer than 1000 ms.
	 */
	long mTimePeakPrev;
	long mTimeCurr;
	long mAccBits;
	long mAccPeakBits;

	/**
	 * Hands results from the callback threads to call(), which blocks on it while waiting for the
	 * UUID response.
	 */
	private LinkedBlockingQueue<BtleTRxCallableQueueElement> mBlockingQueue = new LinkedBlockingQueue<BtleTRxCallableQueueElement>();

    private BtleTRxBaseListener mBtleTRxBaseListener = new BtleTRxBaseListener() {
        @Override
        public void onDisconnected(BluetoothDevice device) {
            try{
                // Events are matched to this session by comparing device addresses, so callbacks
                // for other devices are ignored.
                if(device != null && device.getAddress().equals(mBluetoothDevice.getAddress())) {
                    mLoop = false;
                    BtleTRxCallableQueueElement element = new BtleTRxCallableQueueElement(null);
                    // Any code other than GATT_SUCCESS makes a waiting call() skip the
                    // characteristic setup and go straight to disconnecting.
                    element.setErrorCode(10);
                    mBlockingQueue.put(element);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
            if(device != null && device.getAddress().equals(mBluetoothDevice.getAddress()) && characteristic.getUuid().equals(mCharacteristic.getUuid())) {
                mNotificationCount++;

                mTimeCurr = System.currentTimeMillis();
                // Each payload adds its byte length times 8; for example, a 20-byte notification
                // adds 160 bits to both accumulators.
                mAccBits += characteristic.getValue().length*8;
                mAccPeakBits += characteristic.getValue().length*8;

                // This guard avoids dividing by zero when no clock time has passed. Example: 16000
                // bits over 2000 ms gives 16000*1000/2000 = 8000 bps.
                if(mTimeCurr > mTimePrev) {
                    mBps = (int)(mAccBits*1000/(int)(mTimeCurr-mTimePrev));
                }

                if(mTimeCurr > mTimePeakPrev) {
                    // The peak rate is only recomputed once more than 1000 ms have passed.
                    // Example: 12000 bits over 1500 ms gives 8000, and then the window restarts
                    // with an empty accumulator.
                    if((mTimeCurr-mTimePeakPrev) > 1000) {
                        mPbps = (int)(mAccPeakBits*1000/(int)(mTimeCurr-mTimePeakPrev));
                        mTimePeakPrev = System.currentTimeMillis();
                        mAccPeakBits = 0;
                    }
                }

                if(mTRxEventArrayList != null) {
                    // The list's monitor is held while iterating, so code that locks the same list
                    // cannot change it during the callbacks.
                    synchronized (mTRxEventArrayList) {
                        for(BtleTRxEvent event : mTRxEventArrayList) {
                            event.onLoopNotification(
                                    mBluetoothDevice,
                                    BtleTRxEvent.LOOP_STATE_RECEIVE_NOTIFICATION,
                                    mNotificationCount,
                                    mBps,
                                    mPbps
                            );
                        }
                    }
                }
            }
        }

        @Override
        public void onError(BluetoothDevice device, int errorCode) {
            try{
                if(device != null && device.getAddress().equals(mBluetoothDevice.getAddress())) {
                    mLoop = false;
                    BtleTRxCallableQueueElement element = new BtleTRxCallableQueueElement(null);
                    element.setErrorCode(10);
                    mBlockingQueue.put(element);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onCancel(BluetoothDevice device, int reason) {
            try{
                if(device != null && device.getAddress().equals(mBluetoothDevice.getAddress())) {
                    mLoop = false;
                    BtleTRxCallableQueueElement element = new BtleTRxCallableQueueElement(null);
                    element.setErrorCode(10);
                    mBlockingQueue.put(element);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onUuidResponse(BluetoothDevice device, String uuid, int id) {
            try{
                if(device.getAddress().equals(mBluetoothDevice.getAddress())) {
                    // Replaces the uuid and id given to the constructor with the listener's
                    // answer; findCharacteristic then uses these values.
                    mUuidString = uuid;
                    mId = id;

                    BtleTRxCallableQueueElement element = new BtleTRxCallableQueueElement(null);
                    element.setErrorCode(BluetoothGatt.GATT_SUCCESS);
                    mBlockingQueue.put(element);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

	/**
	 * volatile because callback threads clear this flag while call() keeps reading it in its sleep
	 * loop.
	 */
	private volatile boolean mLoop = true;

	// ==============================================================================================
	// constructor
	// ==============================================================================================
	public BtleTRxCallableLoopNotification(BtleTRxBase btleTRxBase,
                                           ArrayList<BtleTRxEvent> btleTRxEventArray,
                                           ExecutorService executor,
                                           BluetoothDevice btDevice,
                                           String uuid,
                                           int id) {
		mBtleTRxBase = btleTRxBase;
		mTRxEventArrayList = btleTRxEventArray;
		mExecutor = executor;
		mBluetoothDevice = btDevice;
		mUuidString = uuid;
		mId = id;

		mCount = 0;

		mBps = 0;
		mPbps = 0;

		mNotificationCount = 0;
		mTimePrev = 0;
		mTimePeakPrev = 0;
		mTimeCurr = 0;
		mAccBits = 0;
		mAccPeakBits = 0;
	}

	// ==============================================================================================
	// call () to implement Callable
	// ==============================================================================================
	@Override
	public Integer call() throws Exception {
		// The listener is registered before connecting so that disconnect, error and UUID
		// responses that arrive during setup reach the queue.
		mBtleTRxBase.registerTRxBaseListener(mBtleTRxBaseListener);
		if(mTRxEventArrayList != null) {
			synchronized(mTRxEventArrayList) {
				for(BtleTRxEvent event : mTRxEventArrayList) {
					event.onLoopNotification(
							mBluetoothDevice,
							BtleTRxEvent.LOOP_STATE_CONNECTING,
							mNotificationCount,
							mBps,
							mPbps
					);
				}
			}
		}

		Callable<Integer> callableConnect = new BtleTRxCallableConnect(mBtleTRxBase, null, true, this.mBluetoothDevice);
		Future<Integer> futureConnect = mExecutor.submit(callableConnect);
		// Blocks this thread until the connect callable finishes.
		Integer resultConnect = futureConnect.get();
		// Only a connected result leads to setup and a disconnect. Any other result goes straight
		// to unregistering and reporting STOP.
		if(resultConnect == BtleTRxCallableConnect.ACTION_ON_CONNECTED) {
            BluetoothGatt gatt = mBtleTRxBase.getBluetoothGatt();
            if(gatt != null) {
                if(mTRxEventArrayList != null) {
                    synchronized(mTRxEventArrayList) {
                        for(BtleTRxEvent event : mTRxEventArrayList) {
                            // Each listener is asked for a characteristic with the notify
                            // property; the answer arrives later through onUuidResponse.
                            event.onUuidRequest(mBtleTRxBase.getBluetoothGatt(), BtleTRxEvent.UUID_REQUEST_TYPE_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                        }
                    }
                }

                // wait for the UUID response delivered to the listener
                BtleTRxCallableQueueElement element = mBlockingQueue.poll(Long.MAX_VALUE, TimeUnit.SECONDS);

                // A code-10 element from a disconnect, error or cancel fails this check, and the
                // code then moves on to the disconnect steps.
                if(element != null && element.getErrorCode() == BluetoothGatt.GATT_SUCCESS) {
                    List<BluetoothGattService> gattServicesList = gatt.getServices();
                    for(BluetoothGattService service : gattServicesList) {
                        // The first service that contains a matching characteristic wins, and
                        // later services are not searched.
                        BluetoothGattCharacteristic tempCharacteristic = mBtleTRxBase.findCharacteristic(service, mUuidString, mId);
                        if(tempCharacteristic != null) {
                            mCharacteristic = tempCharacteristic;
                            break;
                        }
                    }

                    // If no characteristic matched, the loop flag is cleared. Timers are still
                    // reset and RECEIVE is still reported before the disconnect.
                    if(mCharacteristic == null) {
                        mLoop = false;
                    }
                    else {
                        Callable<Integer> callableSetCharacteristicNotification = new BtleTRxCallableSetCharacteristicNotification(mBtleTRxBase, null, mExecutor, mBluetoothDevice, mCharacteristic, true, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                        Future<Integer> futureSetCharacteristicNotification = mExecutor.submit(callableSetCharacteristicNotification);
                        Integer resultSetCharacteristicNotification = futureSetCharacteristicNotification.get();
                        // A nonzero result from enabling notifications is treated as failure and
                        // ends the session after the state report.
                        if(resultSetCharacteristicNotification.intValue() != 0) {
                            mLoop = false;
                        }
                    }

                    // Both rate windows start here, so time spent connecting does not lower the
                    // reported rates.
                    mTimePrev = System.currentTimeMillis();
                    mTimePeakPrev = System.currentTimeMillis();
                    mAccBits = 0;
                    mAccPeakBits = 0;

                    if(mTRxEventArrayList != null) {
                        synchronized(mTRxEventArrayList) {
                            for(BtleTRxEvent event : mTRxEventArrayList) {
                                event.onLoopNotification(
                                        mBluetoothDevice,
                                        BtleTRxEvent.LOOP_STATE_RECEIVE_NOTIFICATION,
                                        mNotificationCount,
                                        mBps,
                                        mPbps
                                );
                            }
                        }
                    }

                    // The flag is checked once per second, so a stop request takes effect up to
                    // about one second later.
                    while(mLoop) {
                        Thread.sleep(1000);
                    }
                }
            }

			//-- notify disconnecting
			if(mTRxEventArrayList != null) {
				// DISCONNECTING is reported whenever the connect succeeded, even if no GATT object
				// was available for setup.
				synchronized(mTRxEventArrayList) {
					for(BtleTRxEvent event : mTRxEventArrayList) {
						event.onLoopNotification(
								mBluetoothDevice,
								BtleTRxEvent.LOOP_STATE_DISCONNECTING,
								mNotificationCount,
								mBps,
								mPbps
						);
					}
				}
			}

			Callable<Integer> callableDisconnect = new BtleTRxCallableConnect(mBtleTRxBase, null, false, this.mBluetoothDevice);
			Future<Integer> futureDisconnect = mExecutor.submit(callableDisconnect);
			// The disconnect result is awaited, but it does not change what happens next.
			Integer resultDisconnect = futureDisconnect.get();
			if(resultDisconnect == BtleTRxCallableConnect.ACTION_ON_DISCONNECTED) {
			}
			// Waits one second after the disconnect before unregistering the listener and
			// reporting STOP.
			Thread.sleep(1000);
		}
		// Removing the listener stops later callbacks for this device from posting to the queue or
		// updating the rates.
		mBtleTRxBase.unregisterTRxBaseListener(mBtleTRxBaseListener);
		if(mTRxEventArrayList != null) {
			synchronized(mTRxEventArrayList) {
				for(BtleTRxEvent event : mTRxEventArrayList) {
					event.onLoopNotification(
							mBluetoothDevice,
							BtleTRxEvent.LOOP_STATE_STOP,
							mNotificationCount,
							mBps,
							mPbps
					);
				}
			}
		}

        // Returns mCount, which this class never changes from the zero set in the constructor.
        return mCount;
	}

}
