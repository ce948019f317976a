/*
 * Turns one asynchronous GATT descriptor read into a blocking result for a given device. A
 * listener is registered, the read is started through mBtleTRxBase, and call() waits on a private
 * queue until the listener posts the matching descriptor, a disconnect or an error. The listener
 * is then removed. Only a delivered descriptor is returned and passed to the registered events;
 * anything else gives null.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BtleTRxCallableReadDescriptor implements Callable<BluetoothGattDescriptor>
{
    private static final String TAG = BtleTRxCallableReadDescriptor.class.getSimpleName();

    private LinkedBlockingQueue<BtleTRxCallableQueueElement> mBlockingQueue = new LinkedBlockingQueue<BtleTRxCallableQueueElement>();

    /**
     * Callbacks for other devices are dropped by address. Descriptor reads must also match the
     * UUID of mDescriptorRead. Disconnect and error queue an element without a payload.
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
        public void onDescriptorRead(BluetoothDevice bluetoothDevice, BluetoothGattDescriptor bluetoothGattDescriptor)
        {
            try
            {
                if ((bluetoothGattDescriptor != null) && (bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress())) && (bluetoothGattDescriptor.getUuid().equals(mDescriptorRead.getUuid())))
                {
                    BtleTRxCallableQueueElement element = new BtleTRxCallableQueueElement(bluetoothGattDescriptor);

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
                    // The code is kept on the element but never read by call(), so an error and a
                    // disconnect look the same to the caller.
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

    private BluetoothGattDescriptor mDescriptorRead;
    private BluetoothDevice mBluetoothDevice;
    private BtleTRxBase mBtleTRxBase;
    private ArrayList<BtleTRxEvent> mTRxEventArrayList;

    public BtleTRxCallableReadDescriptor(BtleTRxBase btleTRxBase, ArrayList<BtleTRxEvent> tRxEventArrayList, BluetoothDevice bluetoothDevice, BluetoothGattDescriptor bluetoothGattDescriptor)
    {
        mBtleTRxBase = btleTRxBase;
        mTRxEventArrayList = tRxEventArrayList;
        mBluetoothDevice = bluetoothDevice;
        mDescriptorRead = bluetoothGattDescriptor;
    }

    @Override
    public BluetoothGattDescriptor call() throws Exception
    {
        BluetoothGattDescriptor bluetoothGattDescriptor = null;
        BtleTRxCallableQueueElement element = null;

        Log.d(TAG, "[MICOMM] BluetoothGattDescriptor mDescriptorRead = " + mDescriptorRead.getUuid());

        // Registering before readDescriptor is issued means a result arriving immediately
        // afterwards is still queued.
        mBtleTRxBase.registerTRxBaseListener(mBtleTRxBaseListener);

        boolean result;
        try
        {
            result = mBtleTRxBase.readDescriptor(mDescriptorRead);
            if (result == true)
            {
                // Only waits when the read was started. The wait has no practical timeout, so a
                // listener element or an interruption is what ends it.
                element = mBlockingQueue.poll(Long.MAX_VALUE, TimeUnit.SECONDS);
            }
        }
        finally
        {
            mBtleTRxBase.unregisterTRxBaseListener(mBtleTRxBaseListener);
        }

        // A refused read returns null at once, and no event is sent.
        if (result == true)
        {
            if ((element != null) && (element.getObject() != null))
            {
                // The payload is cast back to a descriptor. It is the callback's object, which
                // shares a UUID with mDescriptorRead but may be a different instance.
                bluetoothGattDescriptor = (BluetoothGattDescriptor) element.getObject();
                if (mTRxEventArrayList != null)
                {
                    synchronized (mTRxEventArrayList)
                    {
                        for (BtleTRxEvent event : mTRxEventArrayList)
                        {
                            event.onDescriptorRead(mBluetoothDevice, bluetoothGattDescriptor);
                        }
                    }
                }
            }
        }
        else
        {
            bluetoothGattDescriptor = null;
        }

        return bluetoothGattDescriptor;
    }
}
