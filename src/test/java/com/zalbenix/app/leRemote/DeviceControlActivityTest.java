/*
 * Robolectric tests of DeviceControlActivity. They check opening with a device extra, finishing
 * without one, and the OTA upgrade flow driven by test_button_00 and its file dialog. Each upgrade
 * test first writes a firmware file into the iComm folder of external storage. It then picks that
 * file from the dialog and waits on the main looper until the state text reads "Stop...". Finally
 * it checks the progress text, the button, and the image and end message that StandInBleDevice
 * recorded. tearDown destroys any activity that was built and closes the device.
 */
package com.zalbenix.app.leRemote;

import static com.zalbenix.stubs.LeRemoteHost.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import com.zalbenix.stubs.StandInBleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest {
    private StandInBleDevice mDevice;
    private ActivityController<DeviceControlActivity> mController;

    @Before
    public void setUp() {
        // This name and address are what the title check expects, as "Dev (11:22:33:44:55:66)".
        mDevice = new StandInBleDevice("11:22:33:44:55:66", "Dev");
    }

    @After
    public void tearDown() {
        // mController stays null when a test fails before any activity is built.
        if (mController != null) {
            mController.destroy();
        }
        mDevice.close();
    }

    private DeviceControlActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class);
        intent.putExtra(DeviceControlActivity.EXTRAS_DEVICE_BLUETOOTH, mDevice.getDevice());
        // setup() runs the activity through create, start and resume, so its views and title exist
        // when it returns.
        mController = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
        return mController.get();
    }

    /**
     * Writes size bytes to iComm/name and returns them for comparison. Byte i is the low 8 bits of
     * i*7 + (i>>8): i=1 gives 7, i=37 gives 259, which is stored as 3, and i=256 gives 1793, which
     * is stored as 1.
     */
    private static byte[] firmware(String name, int size) throws IOException {
        byte[] image = new byte[size];
        for (int i = 0; i < size; i++) {
            image[i] = (byte) (i * 7 + (i >> 8));
        }
        File folder = new File(Environment.getExternalStorageDirectory(), "iComm");
        // mkdirs returns false when the folder already exists, and that result is ignored.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(image);
        }
        return image;
    }

    /* taps the OTA button and picks the only file in the dialog */
    private static void startUpgrade(DeviceControlActivity activity) {
        activity.findViewById(R.id.test_button_00).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Exactly one entry must be listed; in upgradeSendsWholeFile this holds even with
        // readme.txt beside the .bin file.
        assertEquals(1, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(0);
    }

    private static String text(DeviceControlActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithDeviceTitleAndButtons() {
        DeviceControlActivity activity = open();
        // The action bar title is built as "name (address)" from the device in the intent.
        assertEquals("Dev (11:22:33:44:55:66)", activity.getActionBar().getTitle().toString());
        assertTrue(activity.findViewById(R.id.test_button_00).isEnabled());
        // At open only the OTA button is enabled; test_button_01 starts disabled.
        assertFalse(activity.findViewById(R.id.test_button_01).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void finishesWithoutDevice() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class);
        mController = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
        // With no EXTRAS_DEVICE_BLUETOOTH extra, the activity finishes itself during setup.
        assertTrue(mController.get().isFinishing());
    }

    @Test
    public void upgradeSendsWholeFile() throws Exception {
        byte[] image = firmware("fw.bin", 1024);
        // A non-firmware file in the same folder must not appear in the dialog, which startUpgrade
        // checks by its count of one.
        new File(Environment.getExternalStorageDirectory(), "iComm/readme.txt").createNewFile();
        final DeviceControlActivity activity = open();
        startUpgrade(activity);

        assertTrue(idleUntil(() -> text(activity, R.id.connection_state).equals("Stop..."), 30000));
        // Progress text has the form "Progress: sent/total Bytes", here showing all 1024 bytes
        // sent.
        assertEquals("Progress: 1024/1024 Bytes", text(activity, R.id.data_value));
        Button button = activity.findViewById(R.id.test_button_00);
        assertEquals("Start - OTA upgrade", button.getText().toString());
        assertTrue(button.isEnabled());
        assertArrayEquals(image, mDevice.getOtaImage());

        byte[] end = mDevice.getOtaEndMessage();
        // The checksum adds up the image as little-endian 32-bit words, so the size must be a
        // multiple of 4. The first word here is bytes 0,7,14,21, which is 0x150E0700. The sum is
        // kept as a long, and the byte casts below keep only its low 32 bits.
        long sum = 0;
        for (int i = 0; i < image.length; i += 4) {
            sum += (image[i] & 0xffL) | (image[i + 1] & 0xffL) << 8 | (image[i + 2] & 0xffL) << 16 | (image[i + 3] & 0xffL) << 24;
        }
        // The end message is 0xC1, then a byte that is 1 here and 0 in the refused and stopped
        // tests, then the checksum in little-endian order.
        assertArrayEquals(new byte[]{(byte) 0xC1, 1, (byte) sum, (byte) (sum >> 8), (byte) (sum >> 16), (byte) (sum >> 24)}, end);
    }

    @Test
    public void upgradeRefusesSizeNotMultipleOfFour() throws Exception {
        // 1025 is not a multiple of 4, so the upgrade must stop at the size check: a toast, no
        // GATT connection, and the button still reading Start.
        firmware("odd.bin", 1025);
        DeviceControlActivity activity = open();
        startUpgrade(activity);
        // The condition is always false, so this just runs the looper for the full 300 ms to let
        // any queued work finish.
        idleUntil(() -> false, 300);

        assertEquals("Invalid file size...", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(mDevice.getDevice()).getBluetoothGatts().isEmpty());
        assertEquals("Start - OTA upgrade", ((Button) activity.findViewById(R.id.test_button_00)).getText().toString());
    }

    @Test
    public void upgradeRefusedByDeviceSendsNoData() throws Exception {
        // A 0-byte file passes the size check, since 0 is a multiple of 4. The test then expects
        // no data sent and a 0 in byte 1 of the end message.
        firmware("empty.bin", 0);
        final DeviceControlActivity activity = open();
        startUpgrade(activity);

        assertTrue(idleUntil(() -> text(activity, R.id.connection_state).equals("Stop..."), 30000));
        assertEquals("Progress: 0/0 Bytes", text(activity, R.id.data_value));
        assertEquals(0, mDevice.getOtaImage().length);
        assertEquals(0, mDevice.getOtaEndMessage()[1]);
    }

    @Test
    public void tapDuringUpgradeStopsIt() throws Exception {
        // 200000 bytes is large enough that the upgrade is still in progress when the button is
        // tapped.
        firmware("big.bin", 200000);
        final DeviceControlActivity activity = open();
        startUpgrade(activity);
        final Button button = activity.findViewById(R.id.test_button_00);
        // Picking a file switches the button label to Stop at once.
        assertEquals("Stop - OTA upgrade", button.getText().toString());

        assertTrue(idleUntil(() -> text(activity, R.id.connection_state).equals("OTA Upgrading..."), 30000));
        button.performClick();
        // After the stop tap, the button stays disabled until the state reaches "Stop...".
        assertFalse(button.isEnabled());

        assertTrue(idleUntil(() -> text(activity, R.id.connection_state).equals("Stop..."), 30000));
        assertTrue(button.isEnabled());
        assertEquals("Start - OTA upgrade", button.getText().toString());
        assertEquals(0, mDevice.getOtaEndMessage()[1]);
        // Only part of the image reached the device before the stop.
        assertTrue(mDevice.getOtaImage().length < 200000);
    }
}
