/*
 * Robolectric tests of BtleTRxCommand run against StandInBleDevice. They cover scan filtering,
 * registering a listener during event dispatch, the bond-state receiver, connect and disconnect,
 * characteristic and descriptor read and write, the queue after refused calls and link loss,
 * notification setup, and each loop mode. mRecorder turns every callback into either a string in
 * mEvents or an Integer array in mLoop. Tests wait for these through idleUntil, which runs the
 * main looper. Reflection reads the command's private base and its listener list to check that no
 * listener is left behind.
 */
package com.zalbenix.lib.btle;

import static com.zalbenix.stubs.LeRemoteHost.idleUntil;
import static com.zalbenix.stubs.StandInBleDevice.CHARACTERISTIC_READ_WRITE;
import static com.zalbenix.stubs.StandInBleDevice.CHARACTERISTIC_WRITE_COMMAND;
import static com.zalbenix.stubs.StandInBleDevice.DESCRIPTOR_USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import com.zalbenix.stubs.StandInBleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class BtleTRxCommandTest {
    /**
     * Upper bound in milliseconds on each wait for an event.
     */
    private static final long TIMEOUT = 20000;

    private StandInBleDevice mStandIn;
    private BluetoothDevice mDevice;
    private BtleTRxCommand mCommand;
    /* plain events as text, loop events as {state, counts...} */
    private final List<String> mEvents = new CopyOnWriteArrayList<String>();
    /**
     * Copy-on-write lists let the test thread search them with contains and stream while callbacks
     * add to them.
     */
    private final List<Integer[]> mLoop = new CopyOnWriteArrayList<Integer[]>();
    /* what onUuidRequest is answered with */
    private volatile String mUuidAnswer;

    /**
     * Each plain callback records one string that tests match exactly. Loop callbacks record
     * {state, total, first count, second count}. onLoopWriteCommand drops its last two counts, and
     * onLoopQc adds the device's bond state at index 4.
     */
    private final BtleTRxEvent mRecorder = new BtleTRxEvent() {
        @Override
        public void onScanHit(BluetoothDevice device, int rssi) {
            mEvents.add("scan " + device.getAddress());
        }

        @Override
        public void onConnected(BluetoothDevice device) {
            mEvents.add("connected");
        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            mEvents.add("disconnected");
        }

        @Override
        public void onCharacteristicRead(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
            mEvents.add("read " + Arrays.toString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
            mEvents.add("write " + Arrays.toString(characteristic.getValue()));
        }

        @Override
        public void onDescriptorRead(BluetoothDevice device, BluetoothGattDescriptor descriptor) {
            // Descriptor bytes are decoded with the default charset, so the "abc" written in
            // writeThenReadDescriptor reads back as "abc".
            mEvents.add("read descriptor " + new String(descriptor.getValue()));
        }

        @Override
        public void onDescriptorWrite(BluetoothDevice device, BluetoothGattDescriptor descriptor) {
            mEvents.add("write descriptor " + new String(descriptor.getValue()));
        }

        @Override
        public void onSetCharacteristicNotification(BluetoothDevice device, BluetoothGattCharacteristic characteristic, Integer result) {
            mEvents.add("notification " + characteristic.getUuid() + " " + result);
        }

        @Override
        public void onUuidRequest(BluetoothGatt gatt, int type, int property) {
            // UUID requests are answered with mUuidAnswer, which is how the loop tests that pass a
            // null UUID choose their target.
            mCommand.sendUuidResponse(gatt.getDevice(), mUuidAnswer, 0);
        }

        @Override
        public void onLoopConnectDisconnect(BluetoothDevice device, Integer state, Integer total, Integer countL, Integer countF) {
            mLoop.add(new Integer[]{state, total, countL, countF});
        }

        @Override
        public void onLoopReadWriteCharacteristic(BluetoothDevice device, Integer state, Integer total, Integer countR, Integer countW) {
            mLoop.add(new Integer[]{state, total, countR, countW});
        }

        @Override
        public void onLoopWriteCommand(BluetoothDevice device, Integer state, Integer total, Integer countW, Integer countN, Integer rcounts, Integer rcountN) {
            mLoop.add(new Integer[]{state, total, countW, countN});
        }

        @Override
        public void onLoopWriteCommandNotification(BluetoothDevice device, Integer state, Integer total, Integer countW, Integer countN) {
            mLoop.add(new Integer[]{state, total, countW, countN});
        }

        @Override
        public void onLoopReadWriteDescriptor(BluetoothDevice device, Integer state, Integer total, Integer countR, Integer countW) {
            mLoop.add(new Integer[]{state, total, countR, countW});
        }

        @Override
        public void onLoopRandomAccess(BluetoothDevice device, Integer state, Integer total, Integer countL, Integer countF) {
            mLoop.add(new Integer[]{state, total, countL, countF});
        }

        @Override
        public void onLoopReliableWrite(BluetoothDevice device, Integer state, Integer total, Integer countL, Integer countW) {
            mLoop.add(new Integer[]{state, total, countL, countW});
        }

        @Override
        public void onLoopNotification(BluetoothDevice device, Integer state, Integer total, Integer countR, Integer countN) {
            mLoop.add(new Integer[]{state, total, countR, countN});
        }

        @Override
        public void onLoopQc(BluetoothDevice device, Integer state, Integer total, Integer countL, Integer countF, Integer countW, Integer rcountW, Integer countN) {
            // The bond state is taken when the event arrives, so the QC tests can check it for
            // each round.
            mLoop.add(new Integer[]{state, total, countL, countF, device.getBondState()});
        }
    };

    @Before
    public void setUp() {
        mStandIn = new StandInBleDevice("AA:BB:CC:DD:EE:01", "StandIn");
        mDevice = mStandIn.getDevice();
        mCommand = new BtleTRxCommand(RuntimeEnvironment.getApplication(), true);
        mCommand.registerTRxEvent(mRecorder);
    }

    @After
    public void tearDown() {
        mCommand.disconnectDeviceForce();
        mCommand.onDestroyTRxCommand();
        mStandIn.close();
    }

    private BluetoothGattCharacteristic characteristic(java.util.UUID uuid) {
        return mStandIn.getTestService().getCharacteristic(uuid);
    }

    private void awaitEvent(String event) {
        // The failure message includes every event seen so far.
        assertTrue("no event: " + event + " in " + mEvents, idleUntil(() -> mEvents.contains(event), TIMEOUT));
    }

    private Integer[] awaitLoop(Predicate<Integer[]> condition) {
        assertTrue("loop events: " + mLoop.size(), idleUntil(() -> mLoop.stream().anyMatch(condition), TIMEOUT));
        // Returns the earliest recorded event that matches, not the latest one.
        return mLoop.stream().filter(condition).findFirst().get();
    }

    /* the command's base, and the listeners that it holds now */
    private Object field(Class<?> type, Object object, String name) {
        try {
            // getDeclaredField finds fields of exactly this class and not of superclasses; a
            // renamed field fails the test through AssertionError.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private BtleTRxBase base() {
        return (BtleTRxBase) field(BtleTRxCommand.class, mCommand, "mBtleTRxBase");
    }

    private List<?> baseListeners() {
        // The base's listener list, used to check that a cancelled or stopped operation removes
        // its listener.
        return (List<?>) field(BtleTRxBase.class, base(), "mBtleTRxBaseListenerArray");
    }

    private void connect() {
        mCommand.connectDevice(mDevice);
        awaitEvent("connected");
    }

    /* starts a loop, sees two rounds pass (counts[passIndex]), stops it and sees the stop with them */
    private void loop(int state, int passIndex, Runnable start, Runnable stop) {
        start.run();
        awaitLoop(e -> e[0] == state && e[passIndex] >= 2);
        stop.run();
        Integer[] end = awaitLoop(e -> e[0] == BtleTRxEvent.LOOP_STATE_STOP);
        assertTrue(end[passIndex] >= 2);
    }

    @Test
    public void scanReportsHitsOnlyWhileScanning() {
        mStandIn.advertise();
        // An advertisement before scanning starts; 100 ms of idling lets any hit it caused be
        // recorded.
        idleUntil(() -> false, 100);
        mCommand.scanDevice(true);
        mStandIn.advertise();
        awaitEvent("scan AA:BB:CC:DD:EE:01");
        mCommand.scanDevice(false);
        mStandIn.advertise();
        idleUntil(() -> false, 100);
        // Only the hit received while scanning may be recorded; the advertisements before and
        // after must add nothing.
        assertEquals(1, mEvents.size());
    }

    @Test
    public void eventRegisteredDuringDispatchWaitsForIt() throws InterruptedException {
        final List<String> late = new CopyOnWriteArrayList<String>();
        final Thread register = new Thread(() -> mCommand.registerTRxEvent(new BtleTRxEvent() {
            @Override
            public void onScanHit(BluetoothDevice device, int rssi) {
                late.add("scan");
            }
        }));
        mCommand.registerTRxEvent(new BtleTRxEvent() {
            @Override
            public void onScanHit(BluetoothDevice device, int rssi) {
                // Runs only on the first hit, when the register thread has not been started yet.
                if (register.getState() == Thread.State.NEW) {
                    register.start();
                    // Spins until the registering thread either blocks, which is expected while
                    // dispatch is in progress, or has already finished.
                    while (register.getState() != Thread.State.BLOCKED && register.getState() != Thread.State.TERMINATED) {
                        Thread.yield();
                    }
                }
            }
        });
        mCommand.scanDevice(true);
        mStandIn.advertise();
        awaitEvent("scan AA:BB:CC:DD:EE:01");
        // The first dispatch must complete and registration must finish; the next advertisement
        // must then reach the late listener.
        register.join();
        mStandIn.advertise();
        assertTrue(idleUntil(() -> !late.isEmpty(), TIMEOUT));
    }

    @Test
    public void destroyUnregistersBondReceiver() {
        Intent bond = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Constructing the command registered a receiver for bond-state changes, and
        // onDestroyTRxCommand must remove it.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(bond));
        mCommand.onDestroyTRxCommand();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(bond));
    }

    @Test
    public void connectAndDisconnect() {
        connect();
        mCommand.disconnectDevice(mDevice);
        awaitEvent("disconnected");
        assertNull(mCommand.getBluetoothGatt());
    }

    @Test
    public void disconnectForceDropsLinkAtOnce() {
        connect();
        mCommand.disconnectDeviceForce();
        // There is no wait here: the GATT handle must be null as soon as the call returns.
        assertNull(mCommand.getBluetoothGatt());
    }

    @Test
    public void writeThenReadCharacteristic() {
        connect();
        // 0x5a is 90, which Arrays.toString prints as [90].
        mCommand.writeCharacteristic(mDevice, characteristic(CHARACTERISTIC_READ_WRITE), new byte[]{0x5a});
        awaitEvent("write [90]");
        mCommand.readCharacteristic(mDevice, characteristic(CHARACTERISTIC_READ_WRITE));
        awaitEvent("read [90]");
    }

    @Test
    public void queueGoesOnAfterLinkDropsDuringRead() {
        connect();
        // The link drops during the read; the handle must then become null, and a fresh connection
        // must still be able to read, showing the queue did not stay stuck.
        mStandIn.loseLinkOnNextRead();
        mCommand.readCharacteristic(mDevice, characteristic(CHARACTERISTIC_READ_WRITE));
        assertTrue(idleUntil(() -> mCommand.getBluetoothGatt() == null, TIMEOUT));
        // Clearing the events makes connect() wait for a new "connected" event rather than the old
        // one.
        mEvents.clear();
        connect();
        mCommand.readCharacteristic(mDevice, characteristic(CHARACTERISTIC_READ_WRITE));
        awaitEvent("read [0]");
    }

    @Test
    public void cancelledNotificationWaitLeavesNoListener() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The callable is built directly on the base and blocks on its own thread waiting for a
        // notification. Its listener must appear (size 1), and after cancel(true) interrupts it,
        // the listener must be removed.
        Future<?> wait = executor.submit(new BtleTRxCallableReceiveNotification(base(), null, mDevice, characteristic(CHARACTERISTIC_WRITE_COMMAND)));
        assertTrue(idleUntil(() -> baseListeners().size() == 1, TIMEOUT));
        wait.cancel(true);
        assertTrue(idleUntil(() -> baseListeners().isEmpty(), TIMEOUT));
        executor.shutdown();
    }

    @Test
    public void refusedCallsReportNothingAndQueueGoesOn() {
        connect();
        BluetoothGattCharacteristic command = characteristic(CHARACTERISTIC_WRITE_COMMAND);
        // With WRITE_TYPE_DEFAULT set on the write-command characteristic, the write and the read
        // on it are expected to be refused silently, and the following read must still run.
        command.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        mCommand.writeCharacteristic(mDevice, command, new byte[]{1});
        mCommand.readCharacteristic(mDevice, command);
        mCommand.readCharacteristic(mDevice, characteristic(CHARACTERISTIC_READ_WRITE));
        awaitEvent("read [0]");
        // The exact list shows that neither refused call reported an event.
        assertEquals(Arrays.asList("connected", "read [0]"), mEvents);
    }

    @Test
    public void writeThenReadDescriptor() {
        connect();
        BluetoothGattDescriptor descriptor = characteristic(CHARACTERISTIC_READ_WRITE).getDescriptor(DESCRIPTOR_USER);
        mCommand.writeDescriptor(mDevice, descriptor, "abc".getBytes());
        awaitEvent("write descriptor abc");
        mCommand.readDescriptor(mDevice, descriptor);
        awaitEvent("read descriptor abc");
    }

    @Test
    public void setCharacteristicNotificationOnlyForNotifyOrIndicate() {
        connect();
        BluetoothGattCharacteristic characteristic = characteristic(CHARACTERISTIC_WRITE_COMMAND);
        // A non-notify property is rejected with false and no event. PROPERTY_NOTIFY returns true
        // and reports result 0.
        assertFalse(mCommand.setCharacteristicNotification(mDevice, characteristic, true, BluetoothGattCharacteristic.PROPERTY_READ));
        assertTrue(mCommand.setCharacteristicNotification(mDevice, characteristic, true, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        awaitEvent("notification " + CHARACTERISTIC_WRITE_COMMAND + " 0");
        idleUntil(() -> false, 200);
        // After 200 ms of idling, only "connected" and the single notification event may be
        // present.
        assertEquals(2, mEvents.size());
    }

    @Test
    public void loopConnectDisconnectStopsBetweenConnections() {
        // Index 2 is countL. The stop is issued right after a DISCONNECTING event, when no GATT
        // handle may exist.
        loop(BtleTRxEvent.LOOP_STATE_DISCONNECTING, 2, () -> mCommand.loopConnectDisconnect(mDevice, true), () -> {
            assertNull(mCommand.getBluetoothGatt());
            mCommand.loopConnectDisconnect(mDevice, false);
        });
    }

    @Test
    public void loopReadWriteCharacteristic() {
        // The loop gets a null UUID, so the target characteristic comes from onUuidRequest.
        mUuidAnswer = CHARACTERISTIC_READ_WRITE.toString();
        loop(BtleTRxEvent.LOOP_STATE_READ_WRITE_CHARACTERISTIC, 2,
                () -> mCommand.loopReadWriteCharacteristic(mDevice, null, 0, true),
                () -> mCommand.loopReadWriteCharacteristic(mDevice, null, 0, false));
    }

    @Test
    public void loopWriteCommand() {
        mUuidAnswer = CHARACTERISTIC_WRITE_COMMAND.toString();
        loop(BtleTRxEvent.LOOP_STATE_WRITE_COMMAND, 2,
                () -> mCommand.loopWriteCommand(mDevice, null, 0, true),
                () -> mCommand.loopWriteCommand(mDevice, null, 0, false));
    }

    @Test
    public void loopWriteCommandNotification() {
        mUuidAnswer = CHARACTERISTIC_WRITE_COMMAND.toString();
        // This loop reports the WRITE_COMMAND state. Index 3 (countN) must reach 2, and the last
        // loop event's countW must also be at least 2.
        loop(BtleTRxEvent.LOOP_STATE_WRITE_COMMAND, 3,
                () -> mCommand.loopWriteCommandNotification(mDevice, null, 0, true),
                () -> mCommand.loopWriteCommandNotification(mDevice, null, 0, false));
        assertTrue(mLoop.get(mLoop.size() - 1)[2] >= 2);
    }

    @Test
    public void loopReadWriteDescriptor() {
        mUuidAnswer = DESCRIPTOR_USER.toString();
        loop(BtleTRxEvent.LOOP_STATE_READ_WRITE_DESCRIPTOR, 2,
                () -> mCommand.loopReadWriteDescriptor(mDevice, null, 0, true),
                () -> mCommand.loopReadWriteDescriptor(mDevice, null, 0, false));
    }

    @Test
    public void loopRandomAccessCountsCharacteristicWithoutOperationAsFail() {
        // A characteristic with only PROPERTY_BROADCAST and no permissions; random access must
        // count it as a fail at index 3 before the stop.
        mStandIn.getTestService().addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_BROADCAST, 0));
        loop(BtleTRxEvent.LOOP_STATE_RANDOM_ACCESS, 2,
                () -> mCommand.loopRandomAccess(mDevice, true),
                () -> {
                    awaitLoop(e -> e[0] == BtleTRxEvent.LOOP_STATE_RANDOM_ACCESS && e[3] >= 1);
                    mCommand.loopRandomAccess(mDevice, false);
                });
    }

    @Test
    public void loopReliableWrite() {
        String uuid = CHARACTERISTIC_READ_WRITE.toString();
        // Reliable write is given its UUID directly, so mUuidAnswer is not used.
        loop(BtleTRxEvent.LOOP_STATE_RELIABLE_WRITE, 2,
                () -> mCommand.loopReliableWrite(mDevice, uuid, 0, true),
                () -> mCommand.loopReliableWrite(mDevice, uuid, 0, false));
    }

    @Test
    public void loopNotification() {
        mUuidAnswer = CHARACTERISTIC_WRITE_COMMAND.toString();
        // Index 1 is total, the number of rounds counted for the notification loop.
        loop(BtleTRxEvent.LOOP_STATE_RECEIVE_NOTIFICATION, 1,
                () -> mCommand.loopNotification(mDevice, null, 0, true),
                () -> mCommand.loopNotification(mDevice, null, 0, false));
    }

    @Test
    public void loopQcWhileBondingStopsAtOnceAndLeavesNoListener() {
        // While the device is bonding, QC must stop at once with total 0 and leave no listener in
        // the base.
        shadowOf(mDevice).setBondState(BluetoothDevice.BOND_BONDING);
        mCommand.loopQc(mDevice, CHARACTERISTIC_READ_WRITE.toString(), 0, true);
        Integer[] end = awaitLoop(e -> e[0] == BtleTRxEvent.LOOP_STATE_STOP);
        assertEquals(0, (int) end[1]);
        assertTrue(baseListeners().isEmpty());
    }

    @Test
    public void loopQcWritesWhileBondedThenUnbonds() {
        mUuidAnswer = CHARACTERISTIC_WRITE_COMMAND.toString();
        // QC targets CHARACTERISTIC_READ_WRITE, while UUID requests are answered with the
        // write-command characteristic.
        mCommand.loopQc(mDevice, CHARACTERISTIC_READ_WRITE.toString(), 0, true);
        Integer[] end = awaitLoop(e -> e[0] == BtleTRxEvent.LOOP_STATE_STOP);
        // The stop must report 300 rounds, 300 in the first count and 0 fails; the bond state at
        // index 4 is checked on the next line.
        assertEquals(Arrays.asList(BtleTRxEvent.LOOP_STATE_STOP, 300, 300, 0), Arrays.asList(end).subList(0, 4));
        assertEquals(BluetoothDevice.BOND_NONE, (int) end[4]);
        // Every QC round before the stop must have seen the device bonded.
        assertTrue(mLoop.stream().allMatch(e -> e[0] != BtleTRxEvent.LOOP_STATE_QC || e[4] == BluetoothDevice.BOND_BONDED));
    }
}
