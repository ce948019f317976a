/*
 * Connects to one BLE device, asks the registered event handlers which characteristic to use (it
 * must support write-without-response and notify), subscribes to its notifications, then writes a
 * one-byte counter in a loop until a disconnect, error or cancel callback clears the loop flag.
 * Each step (connect, subscribe, write, disconnect) is its own Callable submitted to mExecutor and
 * awaited with get(), so if call() itself runs on that executor, it needs a spare thread or get()
 * blocks forever. The anonymous listener passes results back through mBlockingQueue and the
 * volatile mLoop, and progress goes to the shared event list under that list's own lock.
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

public class  BtleTRxCallableLoopWriteCommandNotification implements Callable<Integer> {
    private static final String TAG = BtleTRxCallableLoopWriteCommandNotification.class.getSimpleName();
    private BtleTRxBase mBtleTRxBase;
    private ArrayList<BtleTRxEvent> mTRxEventArrayList;
    private ExecutorService mExecutor;
    private BluetoothDevice mBluetoothDevice;
    private String mUuidString;
    private int mId;
    /**
     * Number of write-loop iterations, including writes that failed; this is also what call()
     * returns.
     */
    private Integer mCount;
    /**
     * Writes whose write callable returned a non-null characteristic.
     */
    private Integer mWriteCommandCount;
    /**
     * Notifications from the chosen characteristic, counted on the listener's thread.
     */
    private Integer mNotificationCount;
    /**
     * Receives one element per UUID response or failure callback; call() takes a single element
     * from it.
     */
    private LinkedBlockingQueue<BtleTRxCallableQueueElement> mBlockingQueue = new LinkedBlockingQueue<BtleTRxCallableQueueElement>();
    /**
     * Stays null until the lookup after the UUID response finds a match.
     */
    BluetoothGattCharacteristic mCharacteristic;

    public BtleTRxCallableLoopWriteCommandNotification(BtleTRxBase btleTRxBase, ArrayList<BtleTRxEvent> btleTRxEventArrayList, ExecutorService executor,
                                                       BluetoothDevice bluetoothDevice, String uuidString, int id) {
        this.mBtleTRxBase = btleTRxBase;
        this.mTRxEventArrayList = btleTRxEventArrayList;
        this.mExecutor = executor;
        this.mBluetoothDevice = bluetoothDevice;
        this.mUuidString = uuidString;
        this.mId = id;
        this.mCount = 0;
        this.mWriteCommandCount = 0;
        this.mNotificationCount = 0;
    }

    @Override
    public Integer call() throws Exception {
        // Registered before connecting so that failure callbacks and the UUID response from any
        // later step reach the listener.
        mBtleTRxBase.registerTRxBaseListener(mBtleTRxBaseListener);
        if(mTRxEventArrayList != null) {
            synchronized (mTRxEventArrayList) {
                for (BtleTRxEvent event : mTRxEventArrayList) {
                    event.onLoopWriteCommandNotification(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_CONNECTING,mCount,mWriteCommandCount,mNotificationCount);
                }
            }
        }
        // true asks for a connection; the same class with false disconnects further down.
        Callable<Integer> callObjConnect = new BtleTRxCallableConnect(mBtleTRxBase, null, true, mBluetoothDevice);
        Future<Integer> futureConnect = mExecutor.submit(callObjConnect);
        Integer resultConnect = futureConnect.get();
        // Only a successful connect leads to lookup, disconnect and the one-second pause;
        // otherwise control goes straight to unregistering and the STOP report.
        if(resultConnect == BtleTRxCallableConnect.ACTION_ON_CONNECTED) {
            BluetoothGatt bluetoothGatt = mBtleTRxBase.getBluetoothGatt();
            if(bluetoothGatt != null) {
                if(mTRxEventArrayList != null) {
                    synchronized (mTRxEventArrayList) {
                        for (BtleTRxEvent event : mTRxEventArrayList) {
                            // Handlers answer through onUuidResponse, which replaces mUuidString
                            // and mId before the lookup below uses them.
                            event.onUuidRequest(mBtleTRxBase.getBluetoothGatt(), BtleTRxEvent.UUID_REQUEST_TYPE_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                        }
                    }
                }
                // Wait until the UUID response (or an error) arrives through the listener.
                BtleTRxCallableQueueElement uuidQueueElement = mBlockingQueue.poll(Long.MAX_VALUE, TimeUnit.SECONDS);
                // Failure callbacks enqueue error code 10, which differs from GATT_SUCCESS (0), so
                // after a disconnect, error or cancel the lookup and write loop are skipped.
                if(uuidQueueElement != null && uuidQueueElement.getErrorCode() == BluetoothGatt.GATT_SUCCESS) {
                    // The first service for which findCharacteristic returns non-null supplies the
                    // characteristic.
                    for (BluetoothGattService bluetoothGattService : bluetoothGatt.getServices()) {
                        BluetoothGattCharacteristic characteristic = mBtleTRxBase.findCharacteristic(bluetoothGattService, mUuidString, mId);
                        if (characteristic != null) {
                            mCharacteristic = characteristic;
                            break;
                        }
                    }
                    // Clearing mLoop here skips the write loop, so a missing characteristic leads
                    // straight to disconnecting.
                    if (mCharacteristic == null) {
                        mLoop = false;
                    } else {
                        // Enables notifications; any nonzero result stops the loop before the
                        // first write.
                        Callable<Integer> subscribeCallable = new BtleTRxCallableSetCharacteristicNotification(mBtleTRxBase, null, mExecutor, mBluetoothDevice, mCharacteristic, true, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                        Integer subscribeResult = mExecutor.submit(subscribeCallable).get();
                        if (subscribeResult.intValue() != 0) {
                            mLoop = false;
                        }
                    }
                    // mLoop is written from listener callbacks on another thread and is
                    // volatile, so this loop sees the change at its next check.
                    while (mLoop) {
                        // Incremented before the write, so a failed write still counts as an
                        // iteration.
                        mCount++;
                        byte[] value = new byte[1];
                        // Only the low 8 bits are sent: count 257 sends 1, and count 255 becomes
                        // the Java byte -1 (0xFF).
                        value[0] = (byte) (mCount & 0xFF);
                        // Write-without-response lets the write complete without an
                        // acknowledgement from the device, as the standard BLE write command does.
                        mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        Callable<BluetoothGattCharacteristic> writeCharacteristicCallable = new BtleTRxCallableWriteCharacteristic(mBtleTRxBase, null, mBluetoothDevice, mCharacteristic, value);
                        // get() waits for each write to finish, so writes go out one at a time
                        // with no extra delay between them.
                        BluetoothGattCharacteristic resultCharacteristic = mExecutor.submit(writeCharacteristicCallable).get();
                        if(resultCharacteristic != null) {
                            mWriteCommandCount++;
                        }
                        if(mTRxEventArrayList != null) {
                            synchronized (mTRxEventArrayList) {
                                for (BtleTRxEvent event : mTRxEventArrayList) {
                                    event.onLoopWriteCommandNotification(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_WRITE_COMMAND,mCount,mWriteCommandCount,mNotificationCount);
                                }
                            }
                        }
                    }
                }
            }

            // Reported after every successful connect, whether or not the loop ran.
            if(mTRxEventArrayList != null) {
                synchronized (mTRxEventArrayList) {
                    for (BtleTRxEvent event : mTRxEventArrayList) {
                        event.onLoopWriteCommandNotification(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_DISCONNECTING,mCount,mWriteCommandCount,mNotificationCount);
                    }
                }
            }

            Callable<Integer> callObjDisconnect = new BtleTRxCallableConnect(mBtleTRxBase, null, false, mBluetoothDevice);
            Integer resultDisconnect = mExecutor.submit(callObjDisconnect).get();
            if(resultDisconnect == BtleTRxCallableConnect.ACTION_ON_DISCONNECTED) {

            }
            // The listener is still registered during this pause, so callbacks arriving in that
            // second are still handled.
            Thread.sleep(1000);
        }
        // Reached whether or not the connect succeeded.
        mBtleTRxBase.unregisterTRxBaseListener(mBtleTRxBaseListener);
        if(mTRxEventArrayList != null) {
            synchronized (mTRxEventArrayList) {
                for (BtleTRxEvent event : mTRxEventArrayList) {
                    event.onLoopWriteCommandNotification(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_STOP,mCount,mWriteCommandCount,mNotificationCount);
                }
            }
        }
        // Zero if the write loop never ran.
        return mCount;
    }

    /**
     * Each callback first compares the device address with mBluetoothDevice, so events for other
     * devices are ignored. Callbacks run on a thread other than the one running call().
     */
    private BtleTRxBaseListener mBtleTRxBaseListener = new BtleTRxBaseListener() {
        @Override
        public void onDisconnected(BluetoothDevice bluetoothDevice) {
            try {
                if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
                    // Clearing the flag ends the write loop at its next check. The queued element
                    // wakes a pending poll in call(), and put on this unbounded queue does not
                    // block.
                    mLoop = false;
                    BtleTRxCallableQueueElement trxCallableQueueElement = new BtleTRxCallableQueueElement(null);
                    trxCallableQueueElement.setErrorCode(10);
                    mBlockingQueue.put(trxCallableQueueElement);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic characteristic) {
            if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
                // Notifications from other characteristics are ignored; the report reuses the
                // WRITE_COMMAND state with the updated notification count.
                if (characteristic.getUuid().equals(mCharacteristic.getUuid())) {
                    mNotificationCount++;
                    if(mTRxEventArrayList != null) {
                        synchronized (mTRxEventArrayList) {
                            for (BtleTRxEvent event : mTRxEventArrayList) {
                                event.onLoopWriteCommandNotification(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_WRITE_COMMAND, mCount, mWriteCommandCount, mNotificationCount);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onError(BluetoothDevice bluetoothDevice, int errorCode) {
            try {
                // Behaves like onDisconnected: the error code received is not passed on, and a
                // fixed 10 is queued instead.
                if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
                    mLoop = false;
                    BtleTRxCallableQueueElement trxCallableQueueElement = new BtleTRxCallableQueueElement(null);
                    trxCallableQueueElement.setErrorCode(10);
                    mBlockingQueue.put(trxCallableQueueElement);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public void onCancel(BluetoothDevice bluetoothDevice, int reason) {
            try {
                // Same handling as onError; reason is not used.
                if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
                    mLoop = false;
                    BtleTRxCallableQueueElement trxCallableQueueElement = new BtleTRxCallableQueueElement(null);
                    trxCallableQueueElement.setErrorCode(10);
                    mBlockingQueue.put(trxCallableQueueElement);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }


        @Override
        public void onUuidResponse(BluetoothDevice bluetoothDevice, String uuidString, int id) {
            try {
                if (bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
                    // These values replace the ones given to the constructor and drive the
                    // characteristic lookup in call().
                    mUuidString = uuidString;
                    mId = id;
                    BtleTRxCallableQueueElement trxCallableQueueElement = new BtleTRxCallableQueueElement(null);
                    trxCallableQueueElement.setErrorCode(BluetoothGatt.GATT_SUCCESS);
                    mBlockingQueue.put(trxCallableQueueElement);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };
    /**
     * Starts true and is never set back to true, so after it has been cleared a second call() on
     * the same instance skips the write loop.
     */
    private volatile boolean mLoop = true;
}
