/*
 * Connects to or disconnects from one device and blocks until BtleTRxBase reports the outcome,
 * then returns it as an Integer action code. call() registers an anonymous listener and issues
 * connect or disconnect. It then takes the first connected, disconnected or error event for the
 * device's address from a blocking queue fed by the callback thread. After unregistering, it
 * forwards that outcome to each BtleTRxEvent in the supplied list, unless the list is null, as the
 * loop callable passes.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BtleTRxCallableConnect implements Callable<Integer> {
	private static final String TAG = BtleTRxCallableConnect.class.getSimpleName();

	private ArrayList<BtleTRxEvent> mTRxEventArrayList;
	private BluetoothDevice mBluetoothDevice;
	private BtleTRxBase mBtleTRxBase;
	private boolean mEnable;

	private LinkedBlockingQueue<BtleTRxCallableQueueElement> mBlockingQueue = new LinkedBlockingQueue<BtleTRxCallableQueueElement>();
	public static final Integer ACTION_ON_CONNECTED = 0x00;
	public static final Integer ACTION_ON_DISCONNECTED = 0x01;
	public static final Integer ACTION_ON_ERROR = 0x02;

	// BtleTRxBaseListener for processing BtleTRxBase events
	private BtleTRxBaseListener mBtleTRxBaseListener = new BtleTRxBaseListener() {
		@Override
		public void onConnected(BluetoothDevice device) {
			// Events for other devices are ignored. Any matching event ends the wait, so a connect
			// request answered by a disconnect returns ACTION_ON_DISCONNECTED.
			if (device != null) {
				if (device.getAddress().equals(mBluetoothDevice.getAddress())) {
					try {
						BtleTRxCallableQueueElement btleTRxCallableQueueElement = new BtleTRxCallableQueueElement(
								ACTION_ON_CONNECTED);
						mBlockingQueue.put(btleTRxCallableQueueElement);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onDisconnected(BluetoothDevice device) {
			if (device != null) {
				if (device.getAddress().equals(mBluetoothDevice.getAddress())) {
					try {
						BtleTRxCallableQueueElement btleTRxCallableQueueElement = new BtleTRxCallableQueueElement(
								ACTION_ON_DISCONNECTED);
						mBlockingQueue.put(btleTRxCallableQueueElement);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onError(BluetoothDevice device, int errorId) {
			if (device != null) {
				if (device.getAddress().equals(mBluetoothDevice.getAddress())) {
					try {
						BtleTRxCallableQueueElement btleTRxCallableQueueElement = new BtleTRxCallableQueueElement(
								ACTION_ON_ERROR);
						// The error code travels with the queue element so it can be handed to
						// each BtleTRxEvent.onError after the wait.
						btleTRxCallableQueueElement.setErrorCode(errorId);
						mBlockingQueue.put(btleTRxCallableQueueElement);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	public BtleTRxCallableConnect(BtleTRxBase btleTRxBase,
			ArrayList<BtleTRxEvent> trxEventArrayList, boolean enable,
			BluetoothDevice bluetoothDevice) {
		mBtleTRxBase = btleTRxBase;
		mTRxEventArrayList = trxEventArrayList;
		mEnable = enable;
		mBluetoothDevice = bluetoothDevice;
	}

	@Override
	public Integer call() throws Exception {
		boolean result = false;

		mBtleTRxBase.registerTRxBaseListener(mBtleTRxBaseListener);

		// issue command to perform connect or disconnect
		if (mEnable) {
			// connect takes the target device, while disconnect takes none and acts on whatever
			// connection BtleTRxBase holds. mBluetoothDevice is still used to filter the resulting
			// event.
			result = mBtleTRxBase.connect(mBluetoothDevice);
		} else {
			result = mBtleTRxBase.disconnect();
		}

		if (!result) {
			// No event follows a refused request, so the listener is removed here as well.
			mBtleTRxBase.unregisterTRxBaseListener(mBtleTRxBaseListener);
			return -1;
		} else {
			// wait onConnected, onDisconnected or onError event message from OS
			BtleTRxCallableQueueElement btleTRxCallableQueueElement = mBlockingQueue
					.poll(Long.MAX_VALUE, TimeUnit.SECONDS);

			// The listener is unregistered before forwarding, so no more events are queued while
			// the BtleTRxEvent calls below run on this thread.
			mBtleTRxBase.unregisterTRxBaseListener(mBtleTRxBaseListener);

			// return value
			if (btleTRxCallableQueueElement.getObject().equals(
					ACTION_ON_CONNECTED)) {
				if (mTRxEventArrayList != null) {
					// The list is locked while it is iterated, so a thread that changes it under
					// the same lock cannot do so mid-loop.
					synchronized (mTRxEventArrayList) {
						for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
							btleTRxEvent.onConnected(mBluetoothDevice);
						}
					}
				}

				// Codes are 0 connected, 1 disconnected and 2 error; -1 means the request was
				// refused or the element matched no action.
				return ACTION_ON_CONNECTED;
			} else if (btleTRxCallableQueueElement.getObject().equals(
					ACTION_ON_DISCONNECTED)) {
				if (mTRxEventArrayList != null) {
					synchronized (mTRxEventArrayList) {
						for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
							btleTRxEvent.onDisconnected(mBluetoothDevice);
						}
					}
				}

				return ACTION_ON_DISCONNECTED;
			} else if (btleTRxCallableQueueElement.getObject().equals(
					ACTION_ON_ERROR)) {
				if (mTRxEventArrayList != null) {
					synchronized (mTRxEventArrayList) {
						for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
							btleTRxEvent.onError(mBluetoothDevice,
									btleTRxCallableQueueElement.getErrorCode());
						}
					}
				}

				return ACTION_ON_ERROR;
			} else {
				return -1;
			}
		}
	}
}
