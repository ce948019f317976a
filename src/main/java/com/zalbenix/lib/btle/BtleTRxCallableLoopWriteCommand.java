/*
 * Measures write-without-response throughput to one device. It connects, asks the listeners
 * through onUuidRequest which characteristic to use, and blocks on mBlockingQueue until the
 * registered listener's onUuidResponse puts a success element or a disconnect, error or cancel
 * puts one with error code 10. On success it finds the characteristic and writes 20-byte payloads
 * back to back, with no pause. After each write it counts a pass or fail, updates an average bit
 * rate and a peak rate over windows of more than 3 seconds, and reports all of these. When mLoop
 * is cleared it disconnects, reports LOOP_STATE_STOP and returns the number of writes.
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
import java.util.concurrent.TimeUnit;

public class BtleTRxCallableLoopWriteCommand implements Callable<Integer> {
    private static final String TAG = BtleTRxCallableLoopWriteCommand.class.getSimpleName();

    /**
     * Hands results from the listener callbacks to call(); each matching callback puts one
     * element. call() polls only once, so any later elements stay unread.
     */
    private LinkedBlockingQueue<BtleTRxCallableQueueElement> mBlockingQueue = new LinkedBlockingQueue<BtleTRxCallableQueueElement>();
    private BtleTRxBase mBtleTRxBase;
    private ArrayList<BtleTRxEvent> mTRxEventArrayList;
    private ExecutorService mExecutor;
    private BluetoothDevice mBluetoothDevice;
    private String mUuidString;
    private int mId;

    /**
     * Stays null when no service matches the chosen UUID and id, which stops the loop before its
     * first write.
     */
    BluetoothGattCharacteristic mCharacteristic;

    private Integer mCount;
    private Integer mPass;
    private Integer mFail;
    /**
     * mBps is bits per second averaged since the characteristic lookup; mPbps is the rate over the
     * last finished window of more than 3000 ms and stays 0 until the first window closes.
     */
    private Integer mBps;
    private Integer mPbps;

    public BtleTRxCallableLoopWriteCommand(BtleTRxBase btleTRxBase, ArrayList<BtleTRxEvent> tRxEventArrayList, ExecutorService executor, final BluetoothDevice bluetoothDevice, final String uuidString, final int id) {
        mBtleTRxBase = btleTRxBase;
        mTRxEventArrayList = tRxEventArrayList;
        mExecutor = executor;
        mBluetoothDevice = bluetoothDevice;
        mUuidString = uuidString;
        mId = id;
        mCount = 0;
        mPass = 0;
        mFail = 0;
        mBps = 0;
        mPbps = 0;
    }

    /**
     * The three stop callbacks each clear mLoop and also put an element with error code 10.
     * Clearing the flag alone would not wake a call() blocked in poll, and 10 is not GATT_SUCCESS
     * (0), so the success check after the poll fails. Exceptions from put are caught and printed.
     */
    private BtleTRxBaseListener mBtleTRxBaseListener = new BtleTRxBaseListener() {
        @Override
        public void onDisconnected(BluetoothDevice bluetoothDevice) {
            try {
                if (bluetoothDevice != null) {
                    if (bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
                        mLoop = false;
                        BtleTRxCallableQueueElement btleTRxCallableQueueElement = new BtleTRxCallableQueueElement(null);
                        btleTRxCallableQueueElement.setErrorCode(10);
                        mBlockingQueue.put(btleTRxCallableQueueElement);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(BluetoothDevice bluetoothDevice, int errorCode) {
            try {
                if (bluetoothDevice != null) {
                    if (bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
                        mLoop = false;
                        BtleTRxCallableQueueElement btleTRxCallableQueueElement = new BtleTRxCallableQueueElement(null);
                        btleTRxCallableQueueElement.setErrorCode(10);
                        mBlockingQueue.put(btleTRxCallableQueueElement);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCancel(BluetoothDevice bluetoothDevice, int reason) {
            try {
                if (bluetoothDevice != null) {
                    if (bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
                        mLoop = false;
                        BtleTRxCallableQueueElement btleTRxCallableQueueElement = new BtleTRxCallableQueueElement(null);
                        btleTRxCallableQueueElement.setErrorCode(10);
                        mBlockingQueue.put(btleTRxCallableQueueElement);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUuidResponse(final BluetoothDevice bluetoothDevice, final String uuidString, final int id) {
            try {
                if (bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
                    mUuidString = uuidString;
                    mId = id;
                    BtleTRxCallableQueueElement btleTRxCallableQueueElement = new BtleTRxCallableQueueElement(null);
                    btleTRxCallableQueueElement.setErrorCode(BluetoothGatt.GATT_SUCCESS);
                    mBlockingQueue.put(btleTRxCallableQueueElement);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Written by the listener callbacks and read by the write loop; volatile makes a change from
     * another thread visible at the next check.
     */
    private volatile boolean mLoop = true;

    @Override
    public Integer call() throws Exception {
        BluetoothGatt bluetoothGatt;
        mBtleTRxBase.registerTRxBaseListener(mBtleTRxBaseListener);

        if (mTRxEventArrayList != null) {
            synchronized (mTRxEventArrayList) {
                for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
                    btleTRxEvent.onLoopWriteCommand(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_CONNECTING, mCount, mPass, mFail, mBps, mPbps);
                }
            }
        }

        Callable<Integer> callable = new BtleTRxCallableConnect(mBtleTRxBase, null, true, mBluetoothDevice);
        Future<Integer> future = mExecutor.submit(callable);
        Integer resultConnect = future.get();

        // On any other connect result, no request is sent, nothing is polled, and the method goes
        // straight to unregistering and LOOP_STATE_STOP.
        if (resultConnect == BtleTRxCallableConnect.ACTION_ON_CONNECTED) {
            bluetoothGatt = mBtleTRxBase.getBluetoothGatt();
            if (bluetoothGatt != null) {
                if (mTRxEventArrayList != null) {
                    synchronized(mTRxEventArrayList) {
                        for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
                            // The request asks for a characteristic that takes writes without
                            // response; the answer comes back through onUuidResponse.
                            btleTRxEvent.onUuidRequest(mBtleTRxBase.getBluetoothGatt(), BtleTRxEvent.UUID_REQUEST_TYPE_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
                        }
                    }
                }
                // wait for the UUID response, or for a disconnect, error or cancel
                BtleTRxCallableQueueElement btleTRxCallableQueueElement = mBlockingQueue.poll(Long.MAX_VALUE, TimeUnit.SECONDS);

                // A null element or an error code other than success skips the lookup and the
                // loop, but the device is still disconnected below.
                if (btleTRxCallableQueueElement != null && btleTRxCallableQueueElement.getErrorCode() == BluetoothGatt.GATT_SUCCESS) {
                    for (BluetoothGattService bluetoothGattService : bluetoothGatt.getServices()) {
                        BluetoothGattCharacteristic gattCharacteristic = mBtleTRxBase.findCharacteristic(bluetoothGattService, mUuidString, mId);
                        if (gattCharacteristic != null) {
                            mCharacteristic = gattCharacteristic;
                            break;
                        }
                    }
                    if (mCharacteristic == null)
                        mLoop = false;

                    // timePrev is set only once, so mBps is a running average since this point,
                    // while timePeakPrev moves forward each time a peak window closes.
                    long timePrev = System.currentTimeMillis();
                    long timePeakPrev = System.currentTimeMillis();
                    long accBits = 0;
                    long accPeakBits = 0;

                    while (mLoop) {
                        mCount++;

                        // All 20 bytes hold the low 8 bits of the write number, e.g. write 258
                        // fills them with 2.
                        byte[] bytes = new byte[20];
                        for (int cnt = 0; cnt < bytes.length; cnt++)
                            bytes[cnt] = (byte) (mCount & 0xff);

                                        // The write type is set on every cycle, just before the
                                        // characteristic is handed to the write callable.
                                        mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                        Callable<BluetoothGattCharacteristic> callableWrite = new BtleTRxCallableWriteCharacteristic(mBtleTRxBase, null, mBluetoothDevice, mCharacteristic, bytes);
                        Future<BluetoothGattCharacteristic> futureWrite = mExecutor.submit(callableWrite);
                        BluetoothGattCharacteristic resultWrite = futureWrite.get();

                        // A failed write adds no bits, so failures lower both rates.
                        if (resultWrite == null) {
                            mFail++;
                        } else {
                            mPass++;
                            // 20 bytes per write, in bits; a failed write sends none
                            accBits += 160;
                            accPeakBits += 160;
                        }

                        long timeCurr = System.currentTimeMillis();
                        // The check avoids dividing by zero when the first write finishes in the
                        // same millisecond. For example, 100 passes give 16000 bits; after 2000 ms
                        // that is 16000 * 1000 / 2000 = 8000 bps.
                        if (timeCurr > timePrev) {
                            mBps = (int)(accBits * 1000 / (int)(timeCurr-timePrev));
                        }
                        if (timeCurr > timePeakPrev) {
                            long time = timeCurr - timePeakPrev;
                            // A window closes only after a write that ends more than 3000 ms after
                            // the window started. For example, 4800 bits over 3200 ms gives 4800 *
                            // 1000 / 3200 = 1500 bps, and then the window restarts from zero.
                            if (time > (3000)) {
                                mPbps = (int) (accPeakBits * 1000 / (int) (timeCurr - timePeakPrev));
                                timePeakPrev = timeCurr;
                                accPeakBits = 0;
                            }
                        }

                        // Sent after every write, and there is no sleep, so listeners are called
                        // as often as writes complete.
                        if (mTRxEventArrayList != null) {
                            synchronized (mTRxEventArrayList) {
                                for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
                                    btleTRxEvent.onLoopWriteCommand(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_WRITE_COMMAND, mCount, mPass, mFail, mBps, mPbps);
                                }
                            }
                        }
                    }
                }
            }

            // Also reached when getBluetoothGatt() returned null or the UUID wait did not succeed.
            if (mTRxEventArrayList != null) {
                synchronized (mTRxEventArrayList) {
                    for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
                        btleTRxEvent.onLoopWriteCommand(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_DISCONNECTING, mCount, mPass, mFail, mBps, mPbps);
                    }
                }
            }

            Callable<Integer> callableDisconnect = new BtleTRxCallableConnect(mBtleTRxBase, null, false, mBluetoothDevice);
            Future<Integer> futureDisconnect = mExecutor.submit(callableDisconnect);
            Integer resultDisconnect = futureDisconnect.get();

            if (resultDisconnect == BtleTRxCallableConnect.ACTION_ON_DISCONNECTED) {

            } else {

            }

            Thread.sleep(1000);
        }

        // Any elements still in mBlockingQueue are never read after this point.
        mBtleTRxBase.unregisterTRxBaseListener(mBtleTRxBaseListener);
        if (mTRxEventArrayList != null) {
            synchronized (mTRxEventArrayList) {
                for (BtleTRxEvent btleTRxEvent : mTRxEventArrayList) {
                    btleTRxEvent.onLoopWriteCommand(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_STOP, mCount, mPass, mFail, mBps, mPbps);
                }
            }
        }
        // This is the number of writes attempted, which equals mPass + mFail.
        return mCount;
    }
}
