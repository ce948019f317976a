/*
 * One Robolectric test of the launcher screen. It has two devices advertise, one of them twice,
 * and checks that each is listed once with its name and address, with "Unknown device" for the
 * empty name. It then taps the first row and checks that the intent for DeviceControlActivity
 * carries the same device object, its name and its address.
 */
package com.zalbenix.app.leRemote;

import static com.zalbenix.stubs.LeRemoteHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbenix.stubs.StandInBleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsEachDeviceOnceAndTapOpensControl() {
        StandInBleDevice named = new StandInBleDevice("C0:FF:EE:00:00:01", "Remote");
        StandInBleDevice unnamed = new StandInBleDevice("C0:FF:EE:00:00:02", "");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zalbenix.app.leRemote");
        // The package's launch intent must resolve to DeviceScanActivity.
        assertEquals(DeviceScanActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<DeviceScanActivity> controller = Robolectric.buildActivity(DeviceScanActivity.class, launch).setup();
        try {
            DeviceScanActivity activity = controller.get();
            assertEquals("BLE Devices", activity.getTitle().toString());
            final ListView list = activity.getListView();
            named.advertise();
            // A second advertisement from the same address must not add a row.
            named.advertise();
            unnamed.advertise();
            assertTrue(idleUntil(() -> list.getCount() == 2, 5000));
            // Extra idle time after the count reaches 2 lets a late duplicate row appear before
            // the count is checked again.
            idleUntil(() -> false, 100);
            assertEquals(2, list.getCount());

            // A null convertView makes getView inflate a fresh row, so the row shows only this
            // position's data.
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Remote", text(row, R.id.device_name));
            assertEquals("C0:FF:EE:00:00:01", text(row, R.id.device_address));
            assertEquals("Unknown device", text(list.getAdapter().getView(1, null, list), R.id.device_name));

            // The click reaches onListItemClick with position 0, the named device.
            list.performItemClick(row, 0, 0);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(DeviceControlActivity.class.getName(), intent.getComponent().getClassName());
            // assertSame checks that the intent carries the very device object the list holds.
            assertSame(named.getDevice(), intent.getParcelableExtra(DeviceControlActivity.EXTRAS_DEVICE_BLUETOOTH));
            assertEquals("Remote", intent.getStringExtra(DeviceControlActivity.EXTRAS_DEVICE_NAME));
            assertEquals("C0:FF:EE:00:00:01", intent.getStringExtra(DeviceControlActivity.EXTRAS_DEVICE_ADDRESS));
        } finally {
            // Runs even when an assertion fails, so the activity is destroyed and both devices are
            // closed.
            controller.destroy();
            named.close();
            unnamed.close();
        }
    }
}
