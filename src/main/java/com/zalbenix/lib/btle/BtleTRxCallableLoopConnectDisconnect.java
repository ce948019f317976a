/*
 * Repeats a connect-then-disconnect cycle against one device until an onCancel event for that
 * device arrives, counting passed and failed cycles and returning the total. Each cycle runs two
 * BtleTRxCallableConnect instances on the supplied executor and blocks on their futures. Progress
 * is reported to the BtleTRxEvent list before each cycle, after it, and once on stop.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

public class BtleTRxCallableLoopConnectDisconnect implements Callable<Integer> {
	private static final String TAG = BtleTRxCallableLoopConnectDisconnect.class
			.getSimpleName();

	private ArrayList<BtleTRxEvent> mTRxEventArrayList;
	private BluetoothDevice mBluetoothDevice;
	private BtleTRxBase mBtleTRxBase;
	private Integer mCount;
	private Integer mPass;
	private Integer mFail;
	/**
	 * call() waits on futures from this executor. If call() itself runs there, the executor needs
	 * another free thread, or the first get() never returns.
	 */
	private ExecutorService mExecutor;

	private LinkedBlockingQueue<BtleTRxCallableQueueElement> mBlockingQueue = new LinkedBlockingQueue<BtleTRxCallableQueueElement>();
	/**
	 * Cleared from the listener callback on another thread; volatile, so the loop sees the change
	 * at its next check.
	 */
	private volatile boolean mLoop = true;

	// BtleTRxBaseListener for processing BtleTRxBase events
	private BtleTRxBaseListener mBtleTRxBaseListener = new BtleTRxBaseListener() {
		@Override
		public void onCancel(BluetoothDevice device, int cancelId) {
			if (device != null) {
				if (device.getAddress()
						.equals(mBluetoothDevice.getAddress())) {
					mLoop = false;
				}
			}
		}
	};

	public BtleTRxCallableLoopConnectDisconnect(BtleTRxBase btleTRxBase,
			ArrayList<BtleTRxEvent> trxEventArrayList,
			ExecutorService executor, BluetoothDevice bluetoothDevice) {
		mBtleTRxBase = btleTRxBase;
		mTRxEventArrayList = trxEventArrayList;
		mExecutor = executor;
		mBluetoothDevice = bluetoothDevice;
		mCount = 0;
		mPass = 0;
		mFail = 0;
	}

	@Override
	public Integer call() throws Exception {
		boolean longTerm = false;
		Integer result = 0;
		Future<Integer> future;

		mBtleTRxBase.registerTRxBaseListener(mBtleTRxBaseListener);

		// observe mLoop Boolean value for an event coming from onCancel callback
		while (mLoop) {
			if (mTRxEventArrayList != null) {
				synchronized (mTRxEventArrayList) {
					for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
						btleTRxEvent.onLoopConnectDisconnect(mBluetoothDevice,
								BtleTRxEvent.LOOP_STATE_CONNECTING, mCount,
								mPass, mFail);
					}
				}
			}

			// start connection
			BtleTRxCallableConnect btleTRxCallableConnect = new BtleTRxCallableConnect(
					mBtleTRxBase, null, true, mBluetoothDevice);
			future = mExecutor.submit(btleTRxCallableConnect);
			result = future.get();
			// A cycle passes only when the connect yields ACTION_ON_CONNECTED and the disconnect
			// yields ACTION_ON_DISCONNECTED. A failed connect skips the disconnect and sets
			// longTerm. mCount therefore always equals mPass plus mFail; for example, pass, failed
			// connect, pass gives count 3, pass 2, fail 1.
			if (result == BtleTRxCallableConnect.ACTION_ON_CONNECTED) {
				// stop connection
				btleTRxCallableConnect = new BtleTRxCallableConnect(
						mBtleTRxBase, null, false, mBluetoothDevice);
				result = mExecutor.submit(btleTRxCallableConnect).get();
				if (result == BtleTRxCallableConnect.ACTION_ON_DISCONNECTED) {
					// pass
					mPass++;
					mCount++;
				} else {
					// fail
					mFail++;
					mCount++;
				}
			} else {
				// fail
				mFail++;
				mCount++;

				longTerm = true;
			}

			if (mTRxEventArrayList != null) {
				synchronized (mTRxEventArrayList) {
					for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
						btleTRxEvent.onLoopConnectDisconnect(mBluetoothDevice,
								BtleTRxEvent.LOOP_STATE_DISCONNECTING, mCount,
								mPass, mFail);
					}
				}
			}

			// mLoop is checked only at the top of the loop, so a cancel lets the current cycle and
			// its sleep finish. That can take up to 30 seconds after a failed connect.
			if (longTerm) {
				// about 30 seconds time delay while fail
				Thread.sleep(30000);
			} else {
				// about 1 second time delay while pass
				Thread.sleep(1000);
			}

			longTerm = false;
		}

		mBtleTRxBase.unregisterTRxBaseListener(mBtleTRxBaseListener);

		if (mTRxEventArrayList != null) {
			synchronized (mTRxEventArrayList) {
				for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
					btleTRxEvent.onLoopConnectDisconnect(mBluetoothDevice,
							BtleTRxEvent.LOOP_STATE_STOP, mCount, mPass, mFail);
				}
			}
		}

		// Returns the number of completed cycles, after the STOP report.
		return mCount;
	}
}
