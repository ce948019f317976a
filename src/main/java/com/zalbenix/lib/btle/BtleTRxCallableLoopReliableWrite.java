/*
 * Runs a repeated reliable-write test against one device and returns how many cycles it ran. It
 * connects through BtleTRxCallableConnect, then takes the first characteristic in the GATT
 * services that findCharacteristic matches to mUuidString and mId. Each cycle does a 26-byte
 * write, begins a reliable write, does a one-byte write, and then executes or aborts the reliable
 * write, counting a pass or a fail, reporting to the listeners and sleeping one second. Every step
 * is submitted to mExecutor and awaited with get(), so the steps run one at a time in this order;
 * if call() itself runs on mExecutor, that executor needs a second thread. The loop ends when the
 * registered listener clears mLoop for this device's address, after which the device is
 * disconnected and LOOP_STATE_STOP is reported.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

public class BtleTRxCallableLoopReliableWrite implements Callable<Integer> {
    private static final String TAG = BtleTRxCallableLoopReliableWrite.class.getSimpleName();

    private LinkedBlockingQueue<BtleTRxCallableQueueElement> mBlockingQueue = new LinkedBlockingQueue<BtleTRxCallableQueueElement>();
    private BtleTRxBase mBtleTRxBase;
    private ArrayList<BtleTRxEvent> mTRxEventArrayList;
    private ExecutorService mExecutor;
    private BluetoothDevice mBluetoothDevice;
    private String mUuidString;
    private int mId;

    /**
     * Set only in call(); it stays null when no service holds a match, and that keeps the write
     * loop from running at all.
     */
    BluetoothGattCharacteristic mCharacteristic;

    /**
     * Each cycle adds one to mCount and exactly one to either mPass or mFail, so mCount equals
     * mPass + mFail whenever the listeners are notified.
     */
    private Integer mCount;
    private Integer mPass;
    private Integer mFail;

    public BtleTRxCallableLoopReliableWrite(BtleTRxBase btleTRxBase, ArrayList<BtleTRxEvent> tRxEventArrayList, ExecutorService executor, final BluetoothDevice bluetoothDevice, final String uuidString, final int id) {
        mBtleTRxBase = btleTRxBase;
        mTRxEventArrayList = tRxEventArrayList;
        mExecutor = executor;
        mBluetoothDevice = bluetoothDevice;
        mUuidString = uuidString;
        mId = id;
        mCount = 0;
        mPass = 0;
        mFail = 0;
    }

    /**
     * Devices are matched by address, not by object, and null devices are ignored. Clearing mLoop
     * does not interrupt a cycle in progress: the loop only checks the flag at the top of the next
     * cycle.
     */
    private BtleTRxBaseListener mBtleTRxBaseListener = new BtleTRxBaseListener() {
        @Override
        public void onDisconnected(BluetoothDevice bluetoothDevice) {
            if (bluetoothDevice != null) {
                if (bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
                    mLoop = false;
                }
            }
        }

        @Override
        public void onError(BluetoothDevice bluetoothDevice, int errorCode) {
            if (bluetoothDevice != null) {
                if (bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
                    mLoop = false;
                }
            }
        }

        @Override
        public void onCancel(BluetoothDevice bluetoothDevice, int reason) {
            if (bluetoothDevice != null) {
                if (bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
                    mLoop = false;
                }
            }
        }
    };

    /**
     * Written by the listener callbacks and read by the loop in call(); volatile makes a write
     * from another thread visible at the next loop check.
     */
    private volatile boolean mLoop = true;

    @Override
    public Integer call() throws Exception {
        BluetoothGatt bluetoothGatt;
        // Registered before connecting, so a disconnect, error or cancel during the connect has
        // already cleared mLoop and the loop is skipped.
        mBtleTRxBase.registerTRxBaseListener(mBtleTRxBaseListener);

        if (mTRxEventArrayList != null) {
            synchronized (mTRxEventArrayList) {
                for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
                    btleTRxEvent.onLoopReliableWrite(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_CONNECTING, mCount, mPass, mFail);
                }
            }
        }

        Callable<Integer> callable = new BtleTRxCallableConnect(mBtleTRxBase, null, true, mBluetoothDevice);
        Future<Integer> future = mExecutor.submit(callable);
        Integer resultConnect = future.get();

        // On any other connect result the method goes straight to unregistering and
        // LOOP_STATE_STOP, with no DISCONNECTING report and no disconnect request.
        if (resultConnect == BtleTRxCallableConnect.ACTION_ON_CONNECTED) {
            bluetoothGatt = mBtleTRxBase.getBluetoothGatt();
            if (bluetoothGatt != null) {
                // The first service holding a match wins; later services are not searched.
                for (BluetoothGattService bluetoothGattService : bluetoothGatt.getServices()) {
                    BluetoothGattCharacteristic gattCharacteristic = mBtleTRxBase.findCharacteristic(bluetoothGattService, mUuidString, mId);
                    if (gattCharacteristic != null) {
                        mCharacteristic = gattCharacteristic;
                        break;
                    }
                }

                if (mCharacteristic == null)
                    mLoop = false;

                while (mLoop) {
                    mCount++;

                    // Every byte holds the low 8 bits of the cycle number, e.g. cycle 300 gives
                    // 300 & 0xff = 44 in all 26 bytes, so the pattern repeats every 256 cycles.
                    byte[] bytes = new byte[26];
                    for(int cnt = 0; cnt < bytes.length; cnt++)
                        bytes[cnt] = (byte)(mCount&0xff);

                    Callable<BluetoothGattCharacteristic> callableWrite = new BtleTRxCallableWriteCharacteristic(mBtleTRxBase, null, mBluetoothDevice, mCharacteristic, bytes);
                    Future<BluetoothGattCharacteristic> futureWrite = mExecutor.submit(callableWrite);
                    BluetoothGattCharacteristic resultWrite = futureWrite.get();

                    // A null result from the write counts as a fail, and none of the
                    // reliable-write steps run in this cycle.
                    if (resultWrite == null) {
                        mFail++;
                    } else {
                        // The 26-byte write has already finished before the reliable write begins;
                        // only the one-byte write below comes after the begin.
                        Callable<Integer> callableReliableWrite = new BtleTRxCallableReliableWrite(mBtleTRxBase, null, mBluetoothDevice, BtleTRxCallableReliableWrite.ACTION_BEGIN_RELIABLE_WRITE);
                        Future<Integer> futureReliableWrite = mExecutor.submit(callableReliableWrite);
                        Integer resultReliableWrite = futureReliableWrite.get();
                        if (resultReliableWrite != BluetoothGatt.GATT_SUCCESS) {
                            mFail++;
                        } else {
                            // A second, one-byte write is sent after the reliable write has
                            // begun; only if it also goes through is the reliable write executed.
                            byte[] bytesCongestion = new byte[1];
                            bytesCongestion[0] = (byte) (mCount & 0xff);

                            Callable<BluetoothGattCharacteristic> callableWriteCongestion = new BtleTRxCallableWriteCharacteristic(mBtleTRxBase, null, mBluetoothDevice, mCharacteristic, bytesCongestion);
                            Future<BluetoothGattCharacteristic> futureWriteCongestion = mExecutor.submit(callableWriteCongestion);
                            BluetoothGattCharacteristic resultWriteCongestion = futureWriteCongestion.get();

                            if (resultWriteCongestion != null) {
                                Callable<Integer> callableReliableWriteExecute = new BtleTRxCallableReliableWrite(mBtleTRxBase, null, mBluetoothDevice, BtleTRxCallableReliableWrite.ACTION_EXECUTE_RELIABLE_WRITE);
                                Future<Integer> futureReliableWriteExecute = mExecutor.submit(callableReliableWriteExecute);
                                Integer resultReliableWriteExecute = futureReliableWriteExecute.get();
                                if (resultReliableWriteExecute != BluetoothGatt.GATT_SUCCESS) {
                                    mFail++;
                                } else {
                                    mPass++;
                                }
                            } else {
                                // If the one-byte write fails, the reliable write is aborted and
                                // the cycle counts as a failure.
                                Callable<Integer> callableReliableWriteAbort = new BtleTRxCallableReliableWrite(mBtleTRxBase, null, mBluetoothDevice, BtleTRxCallableReliableWrite.ACTION_ABORT_RELIABLE_WRITE);
                                Future<Integer> futureReliableWriteAbort = mExecutor.submit(callableReliableWriteAbort);
                                // The abort result is not checked; the cycle is a fail whether or
                                // not the abort succeeds.
                                futureReliableWriteAbort.get();

                                mFail++;
                            }
                        }
                    }

                    // Iteration holds the list's monitor, so any code that changes the list must
                    // lock it too, or a ConcurrentModificationException can occur.
                    if (mTRxEventArrayList != null) {
                        synchronized (mTRxEventArrayList) {
                            for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
                                btleTRxEvent.onLoopReliableWrite(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_RELIABLE_WRITE, mCount, mPass, mFail);
                            }
                        }
                    }

                    // One-second pause per cycle, so a stop request can wait up to a second plus
                    // the steps of the cycle in progress.
                    Thread.sleep(1000);
                }
            }

            // Reached after the loop ends and also when getBluetoothGatt() returned null.
            if (mTRxEventArrayList != null) {
                synchronized (mTRxEventArrayList) {
                    for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
                        btleTRxEvent.onLoopReliableWrite(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_DISCONNECTING, mCount, mPass, mFail);
                    }
                }
            }

            // false asks BtleTRxCallableConnect to disconnect; the call blocks until that callable
            // finishes.
            Callable<Integer> callableDisconnect = new BtleTRxCallableConnect(mBtleTRxBase, null, false, mBluetoothDevice);
            Future<Integer> futureDisconnect = mExecutor.submit(callableDisconnect);
            Integer resultDisconnect = futureDisconnect.get();

            if (resultDisconnect == BtleTRxCallableConnect.ACTION_ON_DISCONNECTED) {

            } else {

            }

            Thread.sleep(1000);
        }

        // Unregistered only after the disconnect and the pause, so callbacks from the disconnect
        // still reach this listener and only clear mLoop.
        mBtleTRxBase.unregisterTRxBaseListener(mBtleTRxBaseListener);
        if (mTRxEventArrayList != null) {
            synchronized (mTRxEventArrayList) {
                for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
                    btleTRxEvent.onLoopReliableWrite(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_STOP, mCount, mPass, mFail);
                }
            }
        }
        // This is the number of cycles started, which equals mPass + mFail.
        return mCount;
    }
}
