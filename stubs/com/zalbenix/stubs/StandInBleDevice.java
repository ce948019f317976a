/*
 * Stand-in for the BLE peripheral (not a real device): it answers the app over Robolectric's
 * Bluetooth shadows. It offers the OTA service and a test service, connects from its own thread
 * as a radio does, keeps the OTA image it receives, notifies enabled characteristics, agrees to
 * reliable writes, bonds with a bond-state broadcast and advertises to LE scans. It can also go
 * out of range while a read is on its way.
 */
package com.zalbenix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StandInBleDevice {
    public static final UUID SERVICE_OTA = UUID.fromString("0001000a-8146-6de9-483a-980349512084");
    public static final UUID CHARACTERISTIC_OTA_CONTROL = UUID.fromString("0002000a-8146-6de9-483a-980349512084");
    public static final UUID CHARACTERISTIC_OTA_DATA = UUID.fromString("0102000a-8146-6de9-483a-980349512084");
    public static final UUID SERVICE_TEST = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /** read, write and notify */
    public static final UUID CHARACTERISTIC_READ_WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /** write without response and notify */
    public static final UUID CHARACTERISTIC_WRITE_COMMAND = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /** readable and writable descriptor of CHARACTERISTIC_READ_WRITE */
    public static final UUID DESCRIPTOR_USER = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    public static final UUID DESCRIPTOR_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int OTA_START = 0xC0;
    private static final int OTA_END = 0xC1;

    private final BluetoothDevice mDevice;
    private final BluetoothGattService mOtaService;
    private final BluetoothGattService mTestService;
    private final ScheduledExecutorService mRadio = Executors.newSingleThreadScheduledExecutor();
    private final Set<BluetoothGattCharacteristic> mNotifying = ConcurrentHashMap.newKeySet();
    private final ByteArrayOutputStream mOtaImage = new ByteArrayOutputStream();
    private volatile BluetoothGatt mGatt;
    private volatile BluetoothGattCallback mAppCallback;
    private volatile byte[] mOtaEndMessage;
    private volatile int mWriteCount;
    private volatile boolean mLoseLink;
    private int mBondState = BluetoothDevice.BOND_NONE;

    public StandInBleDevice(String address, String name) {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setCreatedBond(true);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);

        mOtaService = new BluetoothGattService(SERVICE_OTA, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mOtaService.addCharacteristic(notifying(CHARACTERISTIC_OTA_CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE));
        mOtaService.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC_OTA_DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));

        mTestService = new BluetoothGattService(SERVICE_TEST, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic readWrite = notifying(CHARACTERISTIC_READ_WRITE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        readWrite.setValue(new byte[]{0});
        BluetoothGattDescriptor user = new BluetoothGattDescriptor(DESCRIPTOR_USER,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        user.setValue(name.getBytes());
        readWrite.addDescriptor(user);
        mTestService.addCharacteristic(readWrite);
        mTestService.addCharacteristic(notifying(CHARACTERISTIC_WRITE_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));

        mRadio.scheduleWithFixedDelay(this::notifyEnabled, 50, 50, TimeUnit.MILLISECONDS);
        mRadio.scheduleWithFixedDelay(this::watchBond, 20, 20, TimeUnit.MILLISECONDS);
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                properties | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR_CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public BluetoothGattService getTestService() {
        return mTestService;
    }

    /** The image bytes received since the last OTA start. */
    public byte[] getOtaImage() {
        synchronized (mOtaImage) {
            return mOtaImage.toByteArray();
        }
    }

    /** The last 0xC1 message written to the OTA control characteristic, or null. */
    public byte[] getOtaEndMessage() {
        return mOtaEndMessage;
    }

    /** Sends one advertisement to the LE scans running on the adapter. */
    public void advertise() {
        final byte[] name = mDevice.getName().getBytes();
        final byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09;   // complete local name
        System.arraycopy(name, 0, record, 2, name.length);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().toArray(new BluetoothAdapter.LeScanCallback[0])) {
                callback.onLeScan(mDevice, -50, record);
            }
        });
    }

    /** The next read gets no answer: the link drops instead. */
    public void loseLinkOnNextRead() {
        mLoseLink = true;
    }

    /** Powers the stand-in off. */
    public void close() {
        mRadio.shutdownNow();
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        mAppCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Peripheral());
        shadowGatt.addDiscoverableService(mOtaService);
        shadowGatt.addDiscoverableService(mTestService);
        for (BluetoothGattService service : new BluetoothGattService[]{mOtaService, mTestService}) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowGatt.allowCharacteristicNotification(characteristic);
            }
        }
        shadowGatt.setBeginReliableWriteResult(true);
        mNotifying.clear();
        mGatt = gatt;
        // the link comes up after connectGatt has returned to the app
        mRadio.schedule(() -> shadowGatt.notifyConnection(mDevice.getAddress()), 50, TimeUnit.MILLISECONDS);
    }

    /* notifications of the test service: 0x01 and the count of writes received, little-endian */
    private void notifyEnabled() {
        BluetoothGatt gatt = mGatt;
        if (gatt == null || !shadowOf(gatt).isConnected()) {
            return;
        }
        for (BluetoothGattCharacteristic characteristic : mNotifying) {
            if (characteristic.getService() == mTestService) {
                int count = mWriteCount;
                notify(gatt, characteristic, new byte[]{0x01, (byte) count, (byte) (count >> 8), (byte) (count >> 16), (byte) (count >> 24)});
            }
        }
    }

    private void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        mAppCallback.onCharacteristicChanged(gatt, characteristic);
    }

    /* the bond changes through createBond and removeBond; each change is broadcast */
    private void watchBond() {
        int state = mDevice.getBondState();
        if (state == mBondState) {
            return;
        }
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, mBondState);
        mBondState = state;
        if (state == BluetoothDevice.BOND_NONE) {
            shadowOf(mDevice).setCreatedBond(true);
        }
        // Android itself sends ACTION_BOND_STATE_CHANGED as a protected broadcast that ordinary
        // apps may not send, whereas this stub sends it from the test application once the 20 ms
        // poll in watchBond sees the state change, so it can come up to 20 ms after createBond or
        // removeBond.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /* OTA: 0xC0 + size starts an image, data chunks follow, 0xC1 + success + checksum ends it */
    private void onOtaControl(final BluetoothGatt gatt, final BluetoothGattCharacteristic control, byte[] value) {
        final byte[] reply;
        if ((value[0] & 0xff) == OTA_START && value.length == 5) {
            int size = (value[1] & 0xff) | (value[2] & 0xff) << 8 | (value[3] & 0xff) << 16 | (value[4] & 0xff) << 24;
            synchronized (mOtaImage) {
                mOtaImage.reset();
            }
            reply = new byte[]{(byte) OTA_START, 0, (byte) (size > 0 && size % 4 == 0 ? 0 : 1), 0, 0, 0};
        } else if ((value[0] & 0xff) == OTA_END && value.length == 6) {
            mOtaEndMessage = value;
            long checksum = (value[2] & 0xffL) | (value[3] & 0xffL) << 8 | (value[4] & 0xffL) << 16 | (value[5] & 0xffL) << 24;
            boolean valid = value[1] == 1 && checksum == checksum(getOtaImage());
            reply = new byte[]{(byte) OTA_END, 0, (byte) (valid ? 0 : 1)};
        } else {
            return;
        }
        if (mNotifying.contains(control)) {
            mRadio.schedule(() -> notify(gatt, control, reply), 10, TimeUnit.MILLISECONDS);
        }
    }

    /** Sum of the little-endian 32-bit words of the image, as 32 bits. */
    private static long checksum(byte[] image) {
        long sum = 0;
        for (int i = 0; i < image.length; i++) {
            sum += (image[i] & 0xffL) << (8 * (i % 4));
        }
        return sum & 0xffffffffL;
    }

    /* sees what the app writes, then hands every callback on to the app */
    private class Peripheral extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mNotifying.clear();
            }
            mAppCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mAppCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mLoseLink) {
                mLoseLink = false;
                mRadio.schedule(() -> shadowOf(gatt).notifyDisconnection(mDevice.getAddress()), 50, TimeUnit.MILLISECONDS);
                return;
            }
            mAppCallback.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            if (characteristic.getUuid().equals(CHARACTERISTIC_OTA_DATA)) {
                synchronized (mOtaImage) {
                    mOtaImage.write(value, 0, value.length);
                }
            } else if (characteristic.getUuid().equals(CHARACTERISTIC_OTA_CONTROL) && value.length > 0) {
                onOtaControl(gatt, characteristic, value);
            } else if (characteristic.getService() == mTestService) {
                mWriteCount++;
            }
            mAppCallback.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mAppCallback.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getUuid().equals(DESCRIPTOR_CCCD)) {
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    mNotifying.remove(descriptor.getCharacteristic());
                } else {
                    mNotifying.add(descriptor.getCharacteristic());
                }
            }
            mAppCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            mAppCallback.onReliableWriteCompleted(gatt, status);
        }
    }
}
