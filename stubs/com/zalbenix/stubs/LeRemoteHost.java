/*
 * Stand-in for the Android host (not a device): Robolectric starts the app's launcher screen while
 * the stand-in BLE device advertises, prints the rows that it lists, taps the row and prints what
 * the control screen shows. Run by the README's start command; the tests share its main-looper wait.
 */
package com.zalbenix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbenix.app.leRemote.DeviceControlActivity;
import com.zalbenix.app.leRemote.DeviceScanActivity;
import com.zalbenix.app.leRemote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LeRemoteHost {

    /** Runs the main looper until the condition holds; false when the timeout passes first. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    @Test
    public void start() {
        StandInBleDevice device = new StandInBleDevice("C0:FF:EE:00:00:01", "leRemote stand-in");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zalbenix.app.leRemote");
        ActivityController<DeviceScanActivity> scan = Robolectric.buildActivity(DeviceScanActivity.class, launch).setup();
        final ListView list = scan.get().getListView();
        device.advertise();
        idleUntil(() -> list.getCount() > 0, 5000);

        System.out.println("== " + scan.get().getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + text(row, R.id.device_name) + "  " + text(row, R.id.device_address));
        }
        if (list.getCount() == 0) {
            System.out.println("  (no device found)");
            scan.destroy();
            device.close();
            return;
        }

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = shadowOf(scan.get()).getNextStartedActivity();
        ActivityController<DeviceControlActivity> control = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
        Activity screen = control.get();
        System.out.println("== " + screen.getActionBar().getTitle());
        for (int id : new int[]{R.id.test_button_00, R.id.test_button_01}) {
            TextView button = screen.findViewById(id);
            System.out.println("  [" + button.getText() + "]" + (button.isEnabled() ? "" : " (disabled)"));
        }

        control.destroy();
        scan.destroy();
        device.close();
    }

    private static CharSequence text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
