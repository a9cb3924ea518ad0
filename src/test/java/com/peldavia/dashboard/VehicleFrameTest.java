/*
 * Tests of how the dashboard turns a car frame into its display. A frame starts with T3Y$ and
 * carries KEY:VALUE pairs split by semicolons. carSends delivers each frame as the BLE data
 * broadcast with both text and GB2312 bytes. The tests check labels, needle angles, gear, light,
 * door and seat-belt icons, and the handling of hazard lights and rejected frames. They also check
 * keys that share a first letter, and where the speed needle starts turning.
 */
package com.peldavia.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavia.dashboard.ble.BluetoothLeService;
import com.peldavia.dashboard.data.SettingsPrefs;
import com.peldavia.dashboard.views.DrawBatteryView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VehicleFrameTest {
    private Activity activity;

    @Before
    public void launch() throws Exception {
        SettingsPrefs.setPrivacyKey(RuntimeEnvironment.getApplication(), 1);
        activity = DashboardHost.launch().get();
    }

    /** The frame as the BLE service hands it on: text and GB2312 bytes. */
    private void carSends(String frame) throws Exception {
        // setPackage limits the broadcast to the app's own receiver. Both extras are filled
        // because the receiver is given text and bytes together.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE)
                .setPackage(activity.getPackageName())
                .putExtra(BluetoothLeService.EXTRA_DATA, frame)
                .putExtra("BLE_BYTE_DATA", frame.getBytes("GB2312")));
        // Runs the receiver and the work it posts before any assert.
        DashboardHost.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int imageOf(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void frameFromTheCarShowsOnTheDashboard() throws Exception {
        carSends(DashboardHost.FRAME);
        // One second lets the needle and gauge animations reach their end values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("45", text(R.id.speed_tv));
        // At speed 45 the left needle ends at 45 degrees.
        assertEquals(45f, activity.findViewById(R.id.left_dashboad_iv).getRotation(), 0);
        assertEquals("80%", text(R.id.battery_tv));
        assertEquals(80, (int) ReflectionHelpers.getField((DrawBatteryView) activity.findViewById(R.id.battery_view), "electricQuantity"));
        // At 80 percent battery the right needle ends at 184 degrees.
        assertEquals(184f, activity.findViewById(R.id.right_dashboad_iv).getRotation(), 0);
        assertEquals("120", text(R.id.range_tv));
        assertEquals(View.VISIBLE, visibility(R.id.d_iv));
        for (int gear : new int[]{R.id.p_iv, R.id.r_iv, R.id.n_iv, R.id.h_iv}) {
            assertEquals(View.INVISIBLE, visibility(gear));
        }
        assertEquals(View.VISIBLE, visibility(R.id.to_left_iv));
        assertEquals(View.GONE, visibility(R.id.to_right_iv));
        assertEquals(View.VISIBLE, visibility(R.id.light_near_iv));
        assertEquals(View.INVISIBLE, visibility(R.id.light_far_iv));
        assertEquals(View.VISIBLE, visibility(R.id.light_frog_iv));
        assertEquals(View.VISIBLE, visibility(R.id.behind_trunk_iv));
        assertEquals(View.GONE, visibility(R.id.front_trunk_iv));
        assertEquals(View.VISIBLE, visibility(R.id.door_left_front_iv));
        assertEquals(View.GONE, visibility(R.id.door_right_front_iv));
        assertEquals(R.mipmap.icon_left_seat_belt, imageOf(R.id.seat_front_left_iv));
        assertEquals(R.mipmap.icon_right_un_seat_belt, imageOf(R.id.seat_front_right_iv));
    }

    @Test
    public void longerPrefixesAreNotReadAsShorterOnes() throws Exception {
        // DL and TR share their first letter with the shorter keys D and T. The asserts hold only
        // if each longer key is matched as itself and not read as the shorter one.
        carSends("T3Y$D:0000;DL:1;T:00000;TR:1");

        assertEquals(View.GONE, visibility(R.id.door_left_front_iv));
        assertEquals(View.VISIBLE, visibility(R.id.light_frog_iv));
        assertEquals(R.mipmap.icon_left_un_seat_belt, imageOf(R.id.seat_front_left_iv));
        assertEquals(View.VISIBLE, visibility(R.id.behind_trunk_iv));
    }

    @Test
    public void hazardShowsBothArrows() throws Exception {
        // W:1 lights both arrows even though L and R are 0.
        carSends("T3Y$W:1;L:0;R:0");

        assertEquals(View.VISIBLE, visibility(R.id.to_left_iv));
        assertEquals(View.VISIBLE, visibility(R.id.to_right_iv));
    }

    @Test
    public void rejectedFrameLeavesTheScreenAsItWas() throws Exception {
        carSends(DashboardHost.FRAME);
        // A frame without the T3Y$ prefix is dropped.
        carSends("S:99;V:10,20");
        // This prefixed frame is dropped too. Speed stays 45 instead of 99, and no field of a
        // rejected frame is applied.
        carSends("T3Y$S:99;V:80");

        assertEquals("45", text(R.id.speed_tv));
        assertEquals("80%", text(R.id.battery_tv));
        assertEquals("120", text(R.id.range_tv));
    }

    @Test
    public void speedNeedleTurnsOnFromTheLastShownSpeed() throws Exception {
        carSends("T3Y$S:45");
        // Frames now wait for the clock, so the next turn is seen at its start.
        ShadowChoreographer.setPaused(true);
        carSends("T3Y$S:60");

        assertEquals("60", text(R.id.speed_tv));
        // The label is already 60, but the needle still reads 45. The turn to 60 therefore starts
        // from the last shown speed and not from zero.
        assertEquals(45f, activity.findViewById(R.id.left_dashboad_iv).getRotation(), 0);
    }
}
