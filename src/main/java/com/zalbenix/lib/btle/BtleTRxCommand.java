/*
 * Wraps BtleTRxBase so that Bluetooth LE work (connect, disconnect, characteristic and descriptor
 * reads and writes, notification setup, test loops and an over-the-air upgrade) is turned into
 * Callable objects put on a queue. When useTRxCommandQueue is true, a dedicated drain thread takes
 * each callable from the queue, runs it on a fixed pool and waits for it before taking the next. A
 * few actions skip the queue and call the base directly: scanning, force disconnect, UUID
 * responses and stopping a loop. The registered listener list is shared with every callable. Scan
 * hits and characteristic changes from the base are fanned out to that list. onDestroyTRxCommand
 * shuts down the pool, the drain thread and the base.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

public class BtleTRxCommand {
    private static final String TAG = BtleTRxCommand.class.getSimpleName();

    private Context mContext;
    /**
     * Does the actual GATT work; each queued callable and each direct call below goes to this same
     * instance.
     */
    private BtleTRxBase mBtleTRxBase;

    /**
     * The pool has five threads, but the drain thread waits on each callable it submits, so queued
     * commands do not overlap; loop, notification and upgrade callables are also handed this
     * executor.
     */
    private ExecutorService mExecutor;
    /**
     * Unbounded, so put never waits; results are only waited for, never read, hence the raw
     * Callable type.
     */
    private LinkedBlockingQueue<Callable> mCallableQueue;

    /**
     * Handed by reference to every callable; add, remove and dispatch in this class all lock the
     * list's own monitor.
     */
    private ArrayList<BtleTRxEvent> mBtleTRxEventArray = new ArrayList<BtleTRxEvent>();

    /**
     * Forwards base events to every registered listener; this class attaches it to the base only
     * in scanDevice(true).
     */
    private BtleTRxBaseListener mBtleTRxBaseListener = new BtleTRxBaseListener() {
        @Override
        public void onScanHit(BluetoothDevice device, int rssi) {
            // Iteration holds the list's own monitor, as register and unregister do, so the list
            // cannot change during dispatch.
            synchronized(mBtleTRxEventArray) {
                for(BtleTRxEventInterface btleTRxEvent : mBtleTRxEventArray) {
                    btleTRxEvent.onScanHit(device, rssi);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
            synchronized(mBtleTRxEventArray) {
                for(BtleTRxEventInterface btleTRxEvent : mBtleTRxEventArray) {
                    btleTRxEvent.onCharacteristicChanged(device, characteristic);
                }
            }
        }
    };

    /**
     * Volatile so the drain thread sees the false written by onDestroyTRxCommand from another
     * thread; clearing it is what ends the loop.
     */
    private volatile boolean mTRxCommandThreadEnable;
    private Thread mTRxCommandThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (mTRxCommandThreadEnable) {
                try {
                    // poll does not wait: on an empty queue it returns null and the loop goes
                    // round again straight away.
                    Callable callable = mCallableQueue.poll();
                    if(callable != null) {
                        Future<Object> future = mExecutor.submit(callable);
                        // Blocking on the result means the next command is not taken until this
                        // one ends, so commands run one at a time in the order they were put.
                        future.get();
                    }

                } catch(InterruptedException e) { //when thread stopped, this part will be execute.
                } catch(Exception e) {
                    // A failure inside a callable arrives as ExecutionException, and a submit
                    // after shutdown as RejectedExecutionException; both are printed and the loop
                    // carries on.
                    e.printStackTrace();
                }
            } // end of while
        }
    });


    /**
     * The flag is also passed to BtleTRxBase; with it false the drain thread is never started, so
     * queued callables are not run by this class.
     */
    public BtleTRxCommand(Context context, boolean useTRxCommandQueue) {
        mContext = context;
        mBtleTRxBase = new BtleTRxBase(mContext, useTRxCommandQueue);

        mExecutor = Executors.newFixedThreadPool(5);
        mCallableQueue = new LinkedBlockingQueue<Callable>();

        // A Thread may be started only once, so each instance has exactly one drain thread for its
        // lifetime.
        if(useTRxCommandQueue && mTRxCommandThread != null) {
            mTRxCommandThreadEnable = true;
            mTRxCommandThread.start();
        }
    }

    /**
     * Holds both this and the queue monitor, but the unbounded put does not wait; any exception is
     * printed and dropped, so callers still return true.
     */
    private synchronized void putCallable(Callable callable) {
        try {
            synchronized (mCallableQueue) {
                mCallableQueue.put(callable);
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * shutdown refuses new submissions but lets a running callable finish; after this block the
     * drain thread is gone, so work queued later is not run.
     */
    public void onDestroyTRxCommand() {
        mExecutor.shutdown();

        if(mTRxCommandThread != null) {
            mTRxCommandThreadEnable = false;
            // The interrupt breaks a pending future.get, letting the thread reach the loop test
            // and see the cleared flag.
            mTRxCommandThread.interrupt();
            // Clearing the reference makes a second call skip this block.
            mTRxCommandThread = null;
        }

        mBtleTRxBase.onDestroyTRxBase();
    }


    /**
     * Null is ignored, and so is a listener already in the list (matched by equals), so each
     * listener is notified once per event.
     */
    public void registerTRxEvent(BtleTRxEvent btleTRxEvent) {
        synchronized(mBtleTRxEventArray) {
            if(btleTRxEvent != null && !mBtleTRxEventArray.contains(btleTRxEvent)) {
                mBtleTRxEventArray.add(btleTRxEvent);
            }
        }
    }

    public void unregisterTRxEvent(BtleTRxEvent btleTRxEvent) {
        synchronized(mBtleTRxEventArray) {
            if(btleTRxEvent != null && mBtleTRxEventArray.contains(btleTRxEvent)) {
                mBtleTRxEventArray.remove(btleTRxEvent);
            }
        }
    }


    /**
     * Registering before scan(true) lets the first hits reach listeners; because the base listener
     * is attached only here, characteristic-change forwarding also stops when scanning is turned
     * off. Always returns true.
     */
    public boolean scanDevice(boolean enable) {
        Log.d(TAG, "[MICOMM] scanDevice enable = " + enable);

        if(enable) {
            mBtleTRxBase.registerTRxBaseListener(mBtleTRxBaseListener);
            mBtleTRxBase.scan(true);

        } else {
            mBtleTRxBase.unregisterTRxBaseListener(mBtleTRxBaseListener);
            mBtleTRxBase.scan(false);
        }

        return true;
    }

    public boolean connectDevice(BluetoothDevice device) {
        // device is dereferenced for the log, so a null device throws NullPointerException; true
        // only means the connect command was queued.
        Log.d(TAG, "[MICOMM] connectDevice address = " + device.getAddress());

        BtleTRxCallableConnect callable = new BtleTRxCallableConnect(mBtleTRxBase, mBtleTRxEventArray, true, device);
        putCallable(callable);

        return true;
    }

    public boolean disconnectDevice(BluetoothDevice device) {
        // Same callable type as connect with the flag false, queued behind anything already
        // waiting.
        BtleTRxCallableConnect callable = new BtleTRxCallableConnect(mBtleTRxBase, mBtleTRxEventArray, false, device);
        putCallable(callable);

        return true;
    }

    public boolean disconnectDeviceForce() {
        // Goes straight to the base without the queue, so it acts even while a queued command is
        // running.
        mBtleTRxBase.disconnect();
        return true;
    }


    public BluetoothGatt getBluetoothGatt() {
        return mBtleTRxBase.getBluetoothGatt();
    }


    /**
     * As with the other queued GATT operations, true only reports that the command was put on the
     * queue.
     */
    public boolean readCharacteristic(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
        BtleTRxCallableReadCharacteristic callable = new BtleTRxCallableReadCharacteristic(mBtleTRxBase, mBtleTRxEventArray, device, characteristic);
        putCallable(callable);

        return true;
    }

    public boolean writeCharacteristic(BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] value) {
        BtleTRxCallableWriteCharacteristic callable = new BtleTRxCallableWriteCharacteristic(mBtleTRxBase, mBtleTRxEventArray, device, characteristic, value);
        putCallable(callable);

        return true;
    }


    public boolean readDescriptor(BluetoothDevice device, BluetoothGattDescriptor descriptor) {
        BtleTRxCallableReadDescriptor callable = new BtleTRxCallableReadDescriptor(mBtleTRxBase, mBtleTRxEventArray, device, descriptor);
        putCallable(callable);

        return true;
    }

    public boolean writeDescriptor(BluetoothDevice device, BluetoothGattDescriptor descriptor, byte[] value) {
        BtleTRxCallableWriteDescriptor callable = new BtleTRxCallableWriteDescriptor(mBtleTRxBase, mBtleTRxEventArray, device, descriptor, value);
        putCallable(callable);

        return true;
    }


    public boolean setCharacteristicNotification(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean enable, int property) {
        boolean success = false;

        // Either bit is enough: for property 0x12 (READ | NOTIFY), 0x12 & 0x10 gives 0x10, so the
        // command is queued and true is returned; for 0x02 (READ) both tests give 0, nothing is
        // queued and false is returned.
        if(((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) || ((property & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE)) {
            BtleTRxCallableSetCharacteristicNotification callable = new BtleTRxCallableSetCharacteristicNotification(mBtleTRxBase, mBtleTRxEventArray, mExecutor, device, characteristic, enable, property);
            putCallable(callable);
            success = true;
        }
        return success;
    }

    public void sendUuidResponse(BluetoothDevice device, String uuid, int id) {
        // device is only checked for null; uuid and id go to the base directly, not through the
        // queue.
        if(device == null) {
            return;
        }

        mBtleTRxBase.sendUuidResponse(uuid, id);
    }


    public boolean loopConnectDisconnect(BluetoothDevice device, boolean enable) {
        Log.d(TAG, "[MICOMM] loopConnectDisconnect address = " + device.getAddress() + ", enable = " + enable);


        if(enable) {//start loop
            BtleTRxCallableLoopConnectDisconnect callable = new BtleTRxCallableLoopConnectDisconnect(mBtleTRxBase, mBtleTRxEventArray, mExecutor, device);
            putCallable(callable);

        } else {//stop loop
            // Stopping goes straight to the base; a stop put on the queue would wait behind the
            // running loop callable, which the drain thread blocks on. Every stop branch in this
            // class passes the same 128, whichever loop was started.
            mBtleTRxBase.cancel(128);
        }

        return true;
    }

    public boolean loopReadWriteCharacteristic(BluetoothDevice device, String uuid, int id, boolean enable) {
        Log.d(TAG, "[MICOMM] loopReadWriteCharacteristic address = " + device.getAddress() + ", uuid = " + uuid + ",id = " + id + ", enable = " + enable);


        if(enable) {//start loop
            BtleTRxCallableLoopReadWriteCharacteristic callable = new BtleTRxCallableLoopReadWriteCharacteristic(mBtleTRxBase, mBtleTRxEventArray, mExecutor, device, uuid, id);
            putCallable(callable);


        } else {//stop loop
            mBtleTRxBase.cancel(128);
        }

        return true;
    }

    public boolean loopWriteCommand(BluetoothDevice device, String uuid, int id, boolean enable) {
        Log.d(TAG, "[MICOMM] loopWriteCommand address = " + device.getAddress() + ", uuid = " + uuid + ",id = " + id + ", enable = " + enable);

        if(enable) {//start loop
            BtleTRxCallableLoopWriteCommand callable = new BtleTRxCallableLoopWriteCommand(mBtleTRxBase, mBtleTRxEventArray, mExecutor, device, uuid, id);
            putCallable(callable);


        } else {//stop loop
            mBtleTRxBase.cancel(128);
        }

        return true;
    }

    public boolean loopWriteCommandNotification(BluetoothDevice device, String uuid, int id, boolean enable) {
        Log.d(TAG, "[MICOMM] loopWriteCommandNotification address = " + device.getAddress() + ", uuid = " + uuid + ",id = " + id + ", enable = " + enable);

        if(enable) {//start loop
            BtleTRxCallableLoopWriteCommandNotification callable = new BtleTRxCallableLoopWriteCommandNotification(mBtleTRxBase, mBtleTRxEventArray, mExecutor, device, uuid, id);
            putCallable(callable);


        } else {//stop loop
            mBtleTRxBase.cancel(128);
        }

        return true;
    }

    public boolean loopReadWriteDescriptor(BluetoothDevice device, String uuid, int id, boolean enable) {
        Log.d(TAG, "[MICOMM] loopReadWriteDescriptor address = " + device.getAddress() + ", uuid = " + uuid + ",id = " + id + ", enable = " + enable);


        if(enable) {//start loop
            BtleTRxCallableLoopReadWriteDescriptor callable = new BtleTRxCallableLoopReadWriteDescriptor(mBtleTRxBase, mBtleTRxEventArray, mExecutor, device, uuid, id);
            putCallable(callable);


        } else {//stop loop
            mBtleTRxBase.cancel(128);
        }

        return true;
    }

    public boolean loopRandomAccess(BluetoothDevice device, boolean enable) {
        Log.d(TAG, "[MICOMM] loopRandomAccess address = " + device.getAddress() + ", enable = " + enable);


        if(enable) {//start loop
            BtleTRxCallableLoopRandomAccess callable = new BtleTRxCallableLoopRandomAccess(mBtleTRxBase, mBtleTRxEventArray, mExecutor, device);
            putCallable(callable);


        } else {//stop loop
            mBtleTRxBase.cancel(128);
        }

        return true;
    }

    public boolean loopReliableWrite(BluetoothDevice device, String uuid, int id, boolean enable) {
        Log.d(TAG, "[MICOMM] loopReliableWrite address = " + device.getAddress() + ", uuid = " + uuid + ",id = " + id + ", enable = " + enable);


        if(enable) {//start loop
            BtleTRxCallableLoopReliableWrite callable = new BtleTRxCallableLoopReliableWrite(mBtleTRxBase, mBtleTRxEventArray, mExecutor, device, uuid, id);
            putCallable(callable);


        } else {//stop loop
            mBtleTRxBase.cancel(128);
        }

        return true;
    }

    public boolean loopNotification(BluetoothDevice device, String uuid, int id, boolean enable) {
        Log.d(TAG, "[MICOMM] loopNotification address = " + device.getAddress() + ", uuid = " + uuid + ",id = " + id + ", enable = " + enable);


        if(enable) {//start loop
            BtleTRxCallableLoopNotification callable = new BtleTRxCallableLoopNotification(mBtleTRxBase, mBtleTRxEventArray, mExecutor, device, uuid, id);
            putCallable(callable);


        } else {//stop loop
            mBtleTRxBase.cancel(128);
        }

        return true;
    }

    public boolean loopQc(BluetoothDevice device, String uuid, int id, boolean enable) {
        Log.d(TAG, "[MICOMM] loopQc address = " + device.getAddress() + ", uuid = " + uuid + ",id = " + id + ", enable = " + enable);


        if(enable) {//start loop
            BtleTRxCallableLoopQc callable = new BtleTRxCallableLoopQc(mBtleTRxBase, mBtleTRxEventArray, mExecutor, device, uuid, id);
            putCallable(callable);


        } else {//stop loop
            mBtleTRxBase.cancel(128);
        }

        return true;
    }

    public boolean executeOverTheAirUpgrade(BluetoothDevice device, InputStream is, boolean enable) {
        // The stream is handed to the callable unread; disabling cancels through the base like the
        // loop methods.
        Log.d(TAG, "[MICOMM] loopOverTheAirUpgrade address = " + device.getAddress() + ", is = " + is + ", enable = " + enable);


        if(enable) {//start loop
            BtleTRxCallableOverTheAirUpgrade callable = new BtleTRxCallableOverTheAirUpgrade(mBtleTRxBase, mBtleTRxEventArray, mExecutor, device, is);
            putCallable(callable);


        } else {//stop loop
            mBtleTRxBase.cancel(128);
        }

        return true;
    }
}
