/*
 * Launch checks with the terms already accepted. The launcher activity is the dashboard and its
 * main views have the expected types. Before any frame arrives, speed reads "0" and the battery
 * gauge holds 50. A stored zh-TW language makes the dashboard show its door and trunk labels in
 * traditional Chinese.
 */
package com.peldavia.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavia.dashboard.data.SettingsPrefs;
import com.peldavia.dashboard.views.DashBoardView;
import com.peldavia.dashboard.views.DrawBatteryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsTheDashboard() throws Exception {
        // Key 1 skips the terms dialog so the dashboard is reached directly.
        SettingsPrefs.setPrivacyKey(RuntimeEnvironment.getApplication(), 1);
        Activity activity = DashboardHost.launch().get();

        assertTrue(activity instanceof DashBoadActivity);
        assertTrue(activity.findViewById(R.id.main_layout) instanceof RelativeLayout);
        assertTrue(activity.findViewById(R.id.dashBoardView_right) instanceof DashBoardView);
        // The speed label starts at "0" before any frame is received.
        assertEquals("0", ((TextView) activity.findViewById(R.id.speed_tv)).getText().toString());
        DrawBatteryView batteryView = activity.findViewById(R.id.battery_view);
        // electricQuantity is not exposed by the view, so it is read by reflection. 50 is its
        // value before any battery frame.
        assertEquals(50, (int) ReflectionHelpers.getField(batteryView, "electricQuantity"));
    }

    @Test
    public void storedLanguageShowsItsOwnWords() throws Exception {
        SettingsPrefs.setPrivacyKey(RuntimeEnvironment.getApplication(), 1);
        // The language is stored before launch so the activity reads it while creating its views.
        SettingsPrefs.setLanguage(RuntimeEnvironment.getApplication(), "zh-TW");
        Activity activity = DashboardHost.launch().get();

        // The traditional Chinese for "front trunk opened", matching the English label "Front
        // trunk open" checked in SettingsTest.
        assertEquals("前車廂已打開", ((TextView) activity.findViewById(R.id.front_trunk_tv)).getText().toString());
        assertEquals("左後門已打開", ((TextView) activity.findViewById(R.id.door_left_behind_tv)).getText().toString());
    }
}
