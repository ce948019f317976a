/*
 * Creates or removes the bond with one device and blocks until the outcome is known, then returns
 * it as an Integer action code. call() registers an anonymous listener with BtleTRxBase, issues
 * createBond or removeBond, then waits on a blocking queue. The listener fills that queue from the
 * callback thread when a bond, disconnect or error event arrives for the same address. The
 * listener is unregistered after the wait, or at once when the request is refused.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BtleTRxCallableBond implements Callable<Integer> {
	private static final String TAG = BtleTRxCallableBond.class.getSimpleName();

	private ArrayList<BtleTRxEvent> mTRxEventArrayList;
	private BluetoothDevice mBluetoothDevice;
	private BtleTRxBase mBtleTRxBase;
	private boolean mEnable;

	/**
	 * Hand-off from the callback thread, which puts events, to call(), which takes only the first
	 * one.
	 */
	private LinkedBlockingQueue<BtleTRxCallableQueueElement> mBlockingQueue = new LinkedBlockingQueue<BtleTRxCallableQueueElement>();
	public static final Integer ACTION_ON_BONDED = 0x00;
	public static final Integer ACTION_ON_NOT_BONDED = 0x01;
	public static final Integer ACTION_ON_ERROR = 0x02;

	// BtleTRxBaseListener for processing BtleTRxBase events
	private BtleTRxBaseListener mBtleTRxBaseListener = new BtleTRxBaseListener() {
		@Override
		public void onBond(BluetoothDevice device, int bondState) {
			if (device != null) {
				if (device.getAddress().equals(mBluetoothDevice.getAddress())) {
					if (bondState == BluetoothDevice.BOND_BONDED) {
						try {
							BtleTRxCallableQueueElement btleTRxCallableQueueElement = new BtleTRxCallableQueueElement(
									ACTION_ON_BONDED);
							mBlockingQueue.put(btleTRxCallableQueueElement);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else if (bondState == BluetoothDevice.BOND_NONE) {
						try {
							BtleTRxCallableQueueElement btleTRxCallableQueueElement = new BtleTRxCallableQueueElement(
									ACTION_ON_NOT_BONDED);
							mBlockingQueue.put(btleTRxCallableQueueElement);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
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
								ACTION_ON_ERROR);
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
						btleTRxCallableQueueElement.setErrorCode(errorId);
						mBlockingQueue.put(btleTRxCallableQueueElement);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	public BtleTRxCallableBond(BtleTRxBase btleTRxBase,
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

		// do not allow to remove bond of an unbond device,
		// create bond of an bond device
		if (!mEnable
				&& mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
			// A request to remove a bond that does not exist is answered at once as
			// ACTION_ON_NOT_BONDED, before any listener is registered.
			return ACTION_ON_NOT_BONDED;
		}

		// The listener is registered before the command is issued, so an event raised while
		// createBond or removeBond is still returning is not missed.
		mBtleTRxBase.registerTRxBaseListener(mBtleTRxBaseListener);

		// issue command to perform create bond or remove bond
		if (mEnable
				&& mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
			result = mBtleTRxBase.createBond(mBluetoothDevice);
		} else if (!mEnable
				&& mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
			result = mBtleTRxBase.removeBond(mBluetoothDevice);
		}

		// result stays false when neither branch applies, so those requests return -1 just like a
		// refused one. Examples are enable on a device that is already BOND_BONDED or
		// BOND_BONDING, or disable while BOND_BONDING.
		if (!result) {
			mBtleTRxBase.unregisterTRxBaseListener(mBtleTRxBaseListener);

			return -1;
		} else {
			// wait onDisconnected, onBond or onError event message from OS
			BtleTRxCallableQueueElement btleTRxCallableQueueElement = mBlockingQueue
					.poll(Long.MAX_VALUE, TimeUnit.SECONDS);

			mBtleTRxBase.unregisterTRxBaseListener(mBtleTRxBaseListener);

			// return value
			if (btleTRxCallableQueueElement.getObject().equals(ACTION_ON_BONDED)) {
				return ACTION_ON_BONDED;
			} else if (btleTRxCallableQueueElement.getObject().equals(
					ACTION_ON_NOT_BONDED)) {
				return ACTION_ON_NOT_BONDED;
			} else if (btleTRxCallableQueueElement.getObject().equals(
					ACTION_ON_ERROR)) {
				return ACTION_ON_ERROR;
			} else {
				return -1;
			}
		}
	}
}
