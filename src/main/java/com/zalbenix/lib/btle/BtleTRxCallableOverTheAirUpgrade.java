/*
 * Connects to one Bluetooth LE device, finds a fixed GATT service with a control and a data
 * characteristic, and streams the input stream to the data characteristic in chunks of up to 20
 * bytes. The chunks are framed by a start write on the control characteristic carrying the byte
 * count and an end write carrying a success flag and a 32-bit additive checksum, each paired with
 * a notification wait. Every step runs as a separate Callable on mExecutor and call() blocks on
 * its result. A listener active during call() clears the volatile mLoop on disconnect, error or
 * cancel, which ends the chunk loop and makes the end write report failure.
 */
package com.zalbenix.lib.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

public class BtleTRxCallableOverTheAirUpgrade implements Callable<Integer>
{
    private static final int TEST_COUNT = 300;

    private static final String TAG = BtleTRxCallableOverTheAirUpgrade.class.getSimpleName();

    private static String UUID_SERVICE_OTA = "0001000a-8146-6de9-483a-980349512084";
    private static String UUID_CHARACTERISTIC_OTA_CONTROL = "0002000a-8146-6de9-483a-980349512084";
    private static String UUID_CHARACTERISTIC_OTA_DATA = "0102000a-8146-6de9-483a-980349512084";

    private LinkedBlockingQueue<BtleTRxCallableQueueElement> mBlockingQueue = new LinkedBlockingQueue<BtleTRxCallableQueueElement>();

    /**
     * Registered with mBtleTRxBase only while call() runs. Callbacks for other devices are ignored
     * by comparing addresses with mBluetoothDevice, and the disconnect, error and cancel callbacks
     * all end the transfer the same way.
     */
    private BtleTRxBaseListener mBtleTRxBaseListener = new BtleTRxBaseListener()
    {
        @Override
        public void onDisconnected(BluetoothDevice bluetoothDevice)
        {
            try
            {
                if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress()))
                {
                    // Clearing the flag from the callback thread stops the chunk loop at its next
                    // check and makes the validation write send success 0, whatever error code or
                    // reason was reported.
                    mLoop = false;

                    BtleTRxCallableQueueElement element = new BtleTRxCallableQueueElement(null);
                    element.setErrorCode(10);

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
                if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress()))
                {
                    mLoop = false;

                    BtleTRxCallableQueueElement element = new BtleTRxCallableQueueElement(null);
                    element.setErrorCode(10);

                    mBlockingQueue.put(element);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        public void onCancel(BluetoothDevice bluetoothDevice, int reason)
        {
            try
            {
                if (bluetoothDevice != null && bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress()))
                {
                    mLoop = false;

                    BtleTRxCallableQueueElement element = new BtleTRxCallableQueueElement(null);
                    element.setErrorCode(10);

                    mBlockingQueue.put(element);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        public void onUuidResponse(BluetoothDevice bluetoothDevice, String uuidString, int id)
        {
            try
            {
                // Unlike the failure callbacks, this one leaves mLoop alone; it stores the
                // reported UUID string and id and queues an element marked GATT_SUCCESS.
                if (bluetoothDevice.getAddress().equals(mBluetoothDevice.getAddress()))
                {
                    mUuidString = uuidString;
                    mId = id;

                    BtleTRxCallableQueueElement element = new BtleTRxCallableQueueElement(null);
                    element.setErrorCode(BluetoothGatt.GATT_SUCCESS);

                    mBlockingQueue.put(element);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    BluetoothGattCharacteristic mCharacteristic;
    private int mQcId;
    private String mQcUuidString;
    BluetoothGattCharacteristic mQcCharacteristic;

    private BluetoothGattService mOTAService = null;
    private BluetoothGattCharacteristic mOTAControlCharacteristic = null;
    private BluetoothGattCharacteristic mOTADataCharacteristic = null;

    private InputStream mInputStreamBinary;

    /**
     * Volatile because the listener callbacks write it from another thread while call() reads it.
     * It stays true from construction until the handshake, a write or a listener callback fails.
     */
    private volatile boolean mLoop;
    private BtleTRxBase mBtleTRxBase;
    private ArrayList<BtleTRxEvent> mTRxEventArrayList;
    private ExecutorService mExecutor;
    private BluetoothDevice mBluetoothDevice;
    private String mUuidString;
    private int mId;
    private Integer mCount;
    private Integer mCountTotal;
    private Integer mPass;
    private Integer mFail;
    private Integer mBps;
    private Integer mPbps;

    /**
     * Only stores references; the stream is not read here. All counters start at zero, so a run
     * that never connects returns 0.
     */
    public BtleTRxCallableOverTheAirUpgrade(BtleTRxBase btleTRxBase, ArrayList<BtleTRxEvent> tRxEventArrayList, ExecutorService executor, BluetoothDevice bluetoothDevice, InputStream inputStreamBinary)
    {
        mInputStreamBinary = inputStreamBinary;

        mLoop = true;
        mBtleTRxBase = btleTRxBase;
        mTRxEventArrayList = tRxEventArrayList;
        mExecutor = executor;
        mBluetoothDevice = bluetoothDevice;

        mUuidString = null;
        mId = 0;

        mCount = 0;
        mCountTotal = 0;
        mPass = 0;
        mFail = 0;
        mBps = 0;
        mPbps = 0;
    }

    /**
     * Each step is a Callable submitted to mExecutor and awaited with get(). For each control
     * command the notification wait and the write are pending at the same time, so mExecutor needs
     * at least two free threads during those steps.
     */
    @Override
    public Integer call() throws Exception
    {
        int count = 0;
        long checkSum = 0;

        mBtleTRxBase.registerTRxBaseListener(mBtleTRxBaseListener);

        mCount = 0;
        // mCountTotal is whatever available() reports before any byte is read. It is only the
        // total passed to progress events; the loop below stops at end of stream, not at this
        // count.
        mCountTotal = mInputStreamBinary.available();

        if (mTRxEventArrayList != null)
        {
            synchronized (mTRxEventArrayList)
            {
                for (BtleTRxEvent event : mTRxEventArrayList)
                {
                    event.onOverTheAirUpgrade(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_CONNECTING, mCount, mCountTotal);
                }
            }
        }
        // connect
        Callable<Integer> connect = new BtleTRxCallableConnect(mBtleTRxBase, null, true, mBluetoothDevice);
        Future<Integer> futureConnect = mExecutor.submit(connect);
        Integer resultConnect = futureConnect.get();
        // Service lookup, upload and disconnect happen only when the connect callable reports
        // ACTION_ON_CONNECTED. Otherwise call() goes straight to unregistering the listener and
        // reporting STOP, with mCount still 0.
        if (resultConnect == BtleTRxCallableConnect.ACTION_ON_CONNECTED)
        {
            // get OTA service & characteristics
            BluetoothGatt bluetoothGatt = mBtleTRxBase.getBluetoothGatt();
            if (bluetoothGatt != null)
            {
                List<BluetoothGattService> bluetoothGattServiceList = bluetoothGatt.getServices();
                for (BluetoothGattService bluetoothGattService : bluetoothGattServiceList)
                {
                    // UUID.toString() gives lowercase hex, so plain equals against these lowercase
                    // constants matches. The characteristics are only searched inside the matching
                    // service.
                    if ((bluetoothGattService.getUuid().toString()).equals(UUID_SERVICE_OTA))
                    {
                        mOTAService = bluetoothGattService;

                        List<BluetoothGattCharacteristic> bluetoothGattCharacteristicList = bluetoothGattService.getCharacteristics();
                        for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattCharacteristicList)
                        {
                            if ((bluetoothGattCharacteristic.getUuid().toString()).equals(UUID_CHARACTERISTIC_OTA_CONTROL))
                            {
                                mOTAControlCharacteristic = bluetoothGattCharacteristic;
                            }
                            if ((bluetoothGattCharacteristic.getUuid().toString()).equals(UUID_CHARACTERISTIC_OTA_DATA))
                            {
                                mOTADataCharacteristic = bluetoothGattCharacteristic;
                            }
                        }
                    }
                }
                Log.d(TAG, "[MICOMM] mOTAService = " + mOTAService + ", mOTAControlCharacteristic = " + mOTAControlCharacteristic + ", mOTADataCharacteristic = " + mOTADataCharacteristic);

                // If any of the three is missing, nothing is written and control falls through to
                // the disconnect.
                if ((mOTAService == null) || (mOTAControlCharacteristic == null) || (mOTADataCharacteristic == null))
                {
                    mLoop = false;

                    Log.d(TAG, "[MICOMM] can not find OTA service/characteristics");
                }
                else
                {
                    // enable notifications on the OTA control characteristic
                    Callable<Integer> descriptor = new BtleTRxCallableSetCharacteristicNotification(mBtleTRxBase, null, mExecutor, mBluetoothDevice, mOTAControlCharacteristic, true, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                    Future<Integer> futureSet = mExecutor.submit(descriptor);
                    Integer resultSet = futureSet.get();
                    // Only a result of 0 from the notification setup starts the transfer. Any
                    // other value logs and goes to the disconnect without sending either control
                    // command.
                    if (resultSet == 0)
                    {
                        // initial control data
                        {
                            int cnt;
                            int mod;

                            int data_size;
                            // The size is read before the stream is consumed and sent
                            // little-endian after the command byte. For example, 70000 bytes
                            // (0x00011170) goes out as 70 11 01 00.
                            data_size = mInputStreamBinary.available();

                            Callable<BluetoothGattCharacteristic> notificationReceive = new BtleTRxCallableReceiveNotification(mBtleTRxBase, null, mBluetoothDevice, mOTAControlCharacteristic);
                            // The notification wait is submitted before the write so that it is
                            // already pending when the device answers. Its result is only
                            // collected once the write has returned a characteristic.
                            Future<BluetoothGattCharacteristic> futureReceiveNotification = mExecutor.submit(notificationReceive);
                            {
                                // 0xC0 command followed by the little-endian image size
                                byte[] value = new byte[]{(byte) 0xC0, (byte) (data_size & 0xff), (byte) ((data_size >> 8) & 0xff), (byte) ((data_size >> 16) & 0xff), (byte) ((data_size >> 24) & 0xff)};

                                Callable<BluetoothGattCharacteristic> write = new BtleTRxCallableWriteCharacteristic(mBtleTRxBase, null, mBluetoothDevice, mOTAControlCharacteristic, value);
                                Future<BluetoothGattCharacteristic> futureWrite = mExecutor.submit(write);
                                BluetoothGattCharacteristic bluetoothGattCharacteristicWrite = futureWrite.get();
                                // A null result means the control write failed. mLoop is cleared,
                                // so the data loop is skipped, but the validation step below still
                                // runs and sends success 0.
                                if (bluetoothGattCharacteristicWrite == null)
                                {
                                    mLoop = false;
                                }
                                else
                                {
                                    BluetoothGattCharacteristic bluetoothGattCharacteristicReceived = futureReceiveNotification.get();
                                    if (bluetoothGattCharacteristicReceived == null)
                                    {
                                        mLoop = false;
                                    }
                                    else
                                    {
                                        // The start reply must be exactly 6 bytes with byte 2
                                        // equal to 0. Any other length, or a non-zero byte 2,
                                        // cancels the data phase.
                                        if (bluetoothGattCharacteristicReceived.getValue().length == 6)
                                        {
                                            Log.d(TAG, "[MICOMM] notification value = " + bluetoothGattCharacteristicReceived.getValue()[0] + " " + bluetoothGattCharacteristicReceived.getValue()[1] + " " + bluetoothGattCharacteristicReceived.getValue()[2]);
                                            if (bluetoothGattCharacteristicReceived.getValue()[2] != 0)
                                            {
                                                mLoop = false;
                                            }
                                        }
                                        else
                                        {
                                            mLoop = false;
                                        }
                                    }
                                }
                            }

                            // Each read fills at most 20 bytes. offsetBinary is the running total
                            // of bytes handed to data writes and is copied into mCount after each
                            // chunk.
                            byte[] valueBinary = new byte[20];
                            int offsetBinary = 0;

                            while (mLoop)
                            {
                                count = mInputStreamBinary.read(valueBinary);
                                Log.d(TAG, "[MICOMM] mInputStreamBinary.read() count = " + count + ", offset = " + offsetBinary);
                                // End of stream (-1) or an empty read ends the loop normally,
                                // leaving mLoop true so the end command reports success 1.
                                if (count <= 0)
                                {
                                    break;
                                }
                                // checksum is the sum of little-endian 32-bit words of each chunk
                                long word = 0;
                                // A new array of exactly count bytes is built for each chunk
                                // because it becomes the written value, so a short last read
                                // carries no leftover bytes from the previous chunk.
                                byte[] valueBinaryRead = new byte[count];
                                for (cnt = 0; cnt < count; cnt++)
                                {
                                    valueBinaryRead[cnt] = valueBinary[cnt];

                                    // Bytes are packed little-endian into 32-bit words starting at
                                    // the chunk's first byte. At each later multiple of 4 the
                                    // finished word is added to checkSum and a new one begins, and
                                    // the trailing word, possibly partial with zero high bytes, is
                                    // added after the loop. For bytes 01 02 03 04 05 06 the words
                                    // are 0x04030201 and 0x00000605, adding 0x04030806.
                                    mod = (cnt % 4);

                                    if (mod == 0)
                                    {
                                        if (cnt == 0)
                                        {
                                            word = (((long) valueBinaryRead[cnt] & 0x0FF) << (mod * 8));
                                        }
                                        else
                                        {
                                            checkSum += word;

                                            word = (((long) valueBinaryRead[cnt] & 0x0FF) << (mod * 8));
                                        }

                                    }
                                    else
                                    {
                                        word = word | (((long) valueBinaryRead[cnt] & 0x0FF) << (mod * 8));
                                    }
                                }
                                // checkSum is a long, so it does not wrap here. Only its low 32
                                // bits are sent in the validation command.
                                checkSum += word;
                                offsetBinary += count;

                                mCount = offsetBinary;

                                // Data chunks go out as write-without-response, set again on every
                                // pass. The control characteristic keeps its own write type.
                                mOTADataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                                Callable<BluetoothGattCharacteristic> write = new BtleTRxCallableWriteCharacteristic(mBtleTRxBase, null, mBluetoothDevice, mOTADataCharacteristic,
                                        valueBinaryRead);

                                Future<BluetoothGattCharacteristic> futureWrite = mExecutor.submit(write);
                                BluetoothGattCharacteristic bluetoothGattCharacteristicWrite = futureWrite.get();
                                // A failed chunk write stops the loop after this pass's progress
                                // event. The chunk is already counted in offsetBinary, mCount and
                                // checkSum.
                                if (bluetoothGattCharacteristicWrite == null)
                                {
                                    mLoop = false;
                                }

                                if (mTRxEventArrayList != null)
                                {
                                    synchronized (mTRxEventArrayList)
                                    {
                                        for (BtleTRxEvent event : mTRxEventArrayList)
                                        {
                                            event.onOverTheAirUpgrade(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_OVER_THE_AIR_UPGRADE, mCount, mCountTotal);
                                        }
                                    }
                                }
                            }
                            Log.d(TAG, "[MICOMM] check_sum = " + Long.toHexString(checkSum));
                        }

                        // validation data
                        {
                            // Runs whether or not the upload finished, so the device always gets
                            // the outcome once the notification setup has succeeded. The wait is
                            // again submitted ahead of the write.
                            Callable<BluetoothGattCharacteristic> notificationReceive = new BtleTRxCallableReceiveNotification(mBtleTRxBase, null, mBluetoothDevice, mOTAControlCharacteristic);
                            Future<BluetoothGattCharacteristic> futureReceiveNotification = mExecutor.submit(notificationReceive);
                            {
                                int success = 0;
                                // success is 1 only if no earlier step and no listener callback
                                // has cleared mLoop.
                                if (mLoop == true)
                                {
                                    success = 1;
                                }
                                // 0xC1 command, success flag and little-endian checksum
                                byte[] value = new byte[]{(byte) 0xC1, (byte) success, (byte) (checkSum & 0xff),
                                        (byte) ((checkSum >> 8) & 0xff), (byte) ((checkSum >> 16) & 0xff), (byte) ((checkSum >> 24) & 0xff)};

                                Callable<BluetoothGattCharacteristic> write = new BtleTRxCallableWriteCharacteristic(mBtleTRxBase, null, mBluetoothDevice, mOTAControlCharacteristic, value);
                                Future<BluetoothGattCharacteristic> futureWrite = mExecutor.submit(write);
                                BluetoothGattCharacteristic bluetoothGattCharacteristicWrite = futureWrite.get();
                                if (bluetoothGattCharacteristicWrite == null)
                                {
                                    mLoop = false;
                                }
                                else
                                {
                                    BluetoothGattCharacteristic bluetoothGattCharacteristicReceived = futureReceiveNotification.get();
                                    if (bluetoothGattCharacteristicReceived == null)
                                    {
                                        mLoop = false;
                                    }
                                    else
                                    {
                                        // A 3-byte reply is accepted whatever its content, which
                                        // is only logged. Clearing mLoop on any other length
                                        // changes only the completion log, since call() returns
                                        // mCount.
                                        if (bluetoothGattCharacteristicReceived.getValue().length == 3)
                                        {
                                            Log.d(TAG, "[MICOMM] notification value = " + bluetoothGattCharacteristicReceived.getValue()[0] + " " + bluetoothGattCharacteristicReceived.getValue()[1] + " " + bluetoothGattCharacteristicReceived.getValue()[2]);
                                        }
                                        else
                                        {
                                            mLoop = false;
                                        }
                                    }
                                }
                            }
                            Log.d(TAG, "[MICOMM] OTA upgrade complete: " + mLoop);
                        }
                    }
                    else
                    {
                        Log.d(TAG, "[MICOMM] enable OTA control fail...");
                    }
                }
            }

            // Disconnect runs after every connected outcome, including a missing service, a failed
            // notification setup or a failed handshake.
            if (mTRxEventArrayList != null)
            {
                synchronized (mTRxEventArrayList)
                {
                    for (BtleTRxEvent event : mTRxEventArrayList)
                    {
                        event.onOverTheAirUpgrade(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_DISCONNECTING, mCount, mCountTotal);
                    }
                }
            }
            Callable<Integer> disconnect = new BtleTRxCallableConnect(mBtleTRxBase, null, false, mBluetoothDevice);
            Future<Integer> futureDisconnect = mExecutor.submit(disconnect);
            Integer resultDisconnect = futureDisconnect.get();
            if (resultDisconnect == BtleTRxCallableConnect.ACTION_ON_DISCONNECTED)
            {
            }

            // Waits one second after the disconnect result before the listener is removed and STOP
            // is reported.
            Thread.sleep(1000);
        }

        // Reached on both the connected and not-connected paths, so STOP is the last event each
        // listener sees.
        mBtleTRxBase.unregisterTRxBaseListener(mBtleTRxBaseListener);

        if (mTRxEventArrayList != null)
        {
            synchronized (mTRxEventArrayList)
            {
                for (BtleTRxEvent event : mTRxEventArrayList)
                {
                    event.onOverTheAirUpgrade(mBluetoothDevice, BtleTRxEvent.LOOP_STATE_STOP, mCount, mCountTotal);
                }
            }
        }

        // Returns the number of bytes handed to data writes. This equals the stream length only
        // when every read and write succeeded, and is 0 when the connect did not report connected.
        return mCount;
    }
}
