/*
 * Turns one asynchronous GATT characteristic read into a blocking result for a given device.
 * call() registers a listener, starts the read through mBtleTRxBase, waits on a private queue that
 * the listener fills, and then removes the listener. A delivered characteristic is returned and
 * forwarded to every registered event. A refused read, a disconnect or an error yields null.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BtleTRxCallableReadCharacteristic implements Callable<BluetoothGattCharacteristic>
{
    private static final String TAG = BtleTRxCallableReadCharacteristic.class.getSimpleName();

    private LinkedBlockingQueue<BtleTRxCallableQueueElement> mBlockingQueue = new LinkedBlockingQueue<BtleTRxCallableQueueElement>();

    /**
     * Every callback filters by device address. Reads are also filtered by characteristic UUID, so
     * reads of other characteristics on the same device are ignored.
     */
    private BtleTRxBaseListener mBtleTRxBaseListener = new BtleTRxBaseListener()
    {
        @Override
        public void onDisconnected(BluetoothDevice bluetoothDevice)
        {
            try
            {
                if (bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress()))
                {
                    BtleTRxCallableQueueElement element = new BtleTRxCallableQueueElement(null);

                    mBlockingQueue.put(element);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic)
        {
            try
            {
                if ((bluetoothGattCharacteristic != null) && (bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) && (bluetoothGattCharacteristic.getUuid().equals(mCharacteristicRead.getUuid())))
                {
                    BtleTRxCallableQueueElement element = new BtleTRxCallableQueueElement(bluetoothGattCharacteristic);

                    mBlockingQueue.put(element);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        public void onError(BluetoothDevice bluetoothDevice, int errorCode)
        {
            try
            {
                if (bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress()))
                {
                    BtleTRxCallableQueueElement element = new BtleTRxCallableQueueElement(null);
                    // The error code is stored, but call() only looks at the payload, so an error
                    // ends in the same null result as a disconnect.
                    element.setErrorCode(errorCode);

                    mBlockingQueue.put(element);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    private BluetoothGattCharacteristic mCharacteristicRead;
    private BluetoothDevice mBluetoothDevice;
    private BtleTRxBase mBtleTRxBase;
    private ArrayList<BtleTRxEvent> mTRxEventArrayList;

    public BtleTRxCallableReadCharacteristic(BtleTRxBase btleTRxBase, ArrayList<BtleTRxEvent> tRxEventArrayList, BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic)
    {
        mBtleTRxBase = btleTRxBase;
        mTRxEventArrayList = tRxEventArrayList;
        mBluetoothDevice = bluetoothDevice;
        mCharacteristicRead = bluetoothGattCharacteristic;
    }

    @Override
    public BluetoothGattCharacteristic call() throws Exception
    {
        BluetoothGattCharacteristic bluetoothGattCharacteristic = null;
        BtleTRxCallableQueueElement element = null;

        Log.d(TAG, "[MICOMM] BtleTRxCallableReadCharacteristic mCharacteristicRead = " + mCharacteristicRead.getUuid());

        // The listener is registered before the read is issued, so a callback that arrives right
        // after readCharacteristic still finds it.
        mBtleTRxBase.registerTRxBaseListener(mBtleTRxBaseListener);

        boolean result;
        try
        {
            result = mBtleTRxBase.readCharacteristic(mCharacteristicRead);
            if (result == true)
            {
                // Waits with no practical timeout. Only a put from the listener ends the wait, or
                // an interruption, which propagates after the finally block.
                element = mBlockingQueue.poll(Long.MAX_VALUE, TimeUnit.SECONDS);
            }
        }
        finally
        {
            // The listener is removed in every case so later callbacks do not pile up in this
            // queue, also when the wait is interrupted.
            mBtleTRxBase.unregisterTRxBaseListener(mBtleTRxBaseListener);
        }

        // A false from readCharacteristic skips the wait entirely and returns null without
        // notifying events.
        if (result == true)
        {
            // Events fire only for a delivered characteristic, while holding the list's monitor,
            // the same one the other callables lock when iterating the list.
            if ((element != null) && (element.getObject() != null))
            {
                bluetoothGattCharacteristic = (BluetoothGattCharacteristic) element.getObject();
                if (mTRxEventArrayList != null)
                {
                    synchronized (mTRxEventArrayList)
                    {
                        for (BtleTRxEvent event : mTRxEventArrayList)
                        {
                            event.onCharacteristicRead(mBluetoothDevice, bluetoothGattCharacteristic);
                        }
                    }
                }
            }
        }
        else
        {
            bluetoothGattCharacteristic = null;
        }

        // The returned object is the one passed to the callback, not mCharacteristicRead, though
        // both have the same UUID.
        return bluetoothGattCharacteristic;
    }
}
