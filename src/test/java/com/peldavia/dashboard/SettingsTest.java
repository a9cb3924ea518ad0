/*
 * Tests of the settings screen reached from the dashboard. Choosing the night skin or English
 * changes the dashboard once it is shown again. The devices page lists found devices, connects a
 * tapped one and scans on request. The pager measures itself to the current page's height. Each
 * test launches the dashboard with the terms accepted and permissions granted. openSettings and
 * back drive both activities through the lifecycle steps Android would, so the dashboard sees
 * changes on its restart.
 */
package com.peldavia.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import com.peldavia.dashboard.data.DeviceManager;
import com.peldavia.dashboard.data.SettingsPrefs;
import com.peldavia.dashboard.views.SwipedScrollViewPager;

import androidx.viewpager.widget.PagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Created in launch for every test and reused by openSettings and back.
     */
    private ActivityController<? extends Activity> dashboard;
    /**
     * Set only by openSettings, so back must not run before it.
     */
    private ActivityController<SettingsActivity> settings;

    @Before
    public void launch() throws Exception {
        SettingsPrefs.setPrivacyKey(RuntimeEnvironment.getApplication(), 1);
        DashboardHost.grantPermissions();
        dashboard = DashboardHost.launch();
    }

    /** The dashboard's settings button, as Android answers it. */
    private SettingsActivity openSettings() {
        dashboard.get().findViewById(R.id.settings_layout).performClick();
        // The click only records the intent it would start. The test builds the settings activity
        // from that same intent.
        Intent intent = shadowOf(dashboard.get()).getNextStartedActivity();
        // Stopped as Android would while settings covers it, so back can restart it the same way.
        dashboard.pause().stop();
        // setup runs create, start and resume on the settings activity.
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        DashboardHost.idle();
        return settings.get();
    }

    private void back() {
        settings.pause().stop().destroy();
        // Restart then resume is the path on which the tests expect settings changes to appear on
        // the dashboard.
        dashboard.restart().resume();
        DashboardHost.idle();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void nightSkinIsWornBackOnTheDashboard() {
        // The right skin tile selects the night skin named by the test.
        openSettings().findViewById(R.id.skin_right_iv).performClick();
        back();

        Activity activity = dashboard.get();
        // After the night skin, the background and the belt icon come from the drawable resources.
        // VehicleFrameTest sees the belt icon from mipmap under the default skin.
        assertEquals(R.drawable.icon_main_bg, shadowOf(activity.findViewById(R.id.main_layout).getBackground()).getCreatedFromResId());
        ImageView belt = activity.findViewById(R.id.seat_front_left_iv);
        assertEquals(R.drawable.icon_left_seat_belt, shadowOf(belt.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void englishRelabelsSettingsAndThenTheDashboard() {
        SettingsActivity activity = openSettings();
        activity.findViewById(R.id.tab_language_tv).performClick();
        ListView languages = activity.findViewById(R.id.language_lv);
        // With no language stored, position 1 is checked. Clicking position 0 stores "en", as the
        // next assert shows.
        assertEquals(1, languages.getCheckedItemPosition());
        shadowOf(languages).performItemClick(0);

        assertEquals("en", SettingsPrefs.getLanguage(activity));
        // Settings relabels itself at once, before returning to the dashboard.
        assertEquals("Language", text(activity, R.id.tab_language_tv));
        assertEquals("Simple", text(activity, R.id.skin_left_tv));
        back();
        assertEquals("Front trunk open", text(dashboard.get(), R.id.front_trunk_tv));
    }

    @Test
    public void devicesPageConnectsATappedDeviceAndScans() throws Exception {
        BluetoothDevice classic = DashboardHost.carModule("00:11:22:33:44:01", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        DashboardHost.found(classic);
        DashboardHost.found(DashboardHost.carModule("00:11:22:33:44:02", BluetoothDevice.DEVICE_TYPE_LE));
        SettingsActivity activity = openSettings();
        activity.findViewById(R.id.tab_devices_tv).performClick();
        ListView devices = activity.findViewById(R.id.device_lv);
        // Each row is the connect type, two spaces, the name, a newline and the address. Classic
        // shows as SPP and LE as BLE.
        assertEquals("SPP  T3Y-01\n00:11:22:33:44:01", devices.getAdapter().getItem(0));
        assertEquals("BLE  T3Y-02\n00:11:22:33:44:02", devices.getAdapter().getItem(1));

        shadowOf(devices).performItemClick(0);
        // The connect runs asynchronously, so the test polls until the tapped device becomes bound
        // index 0.
        DashboardHost.waitFor(() -> DeviceManager.getInstance().getBoundIndex() == 0);
        // A connected row gains two spaces and a "connected" marker in simplified Chinese.
        assertEquals("SPP  T3Y-01\n00:11:22:33:44:01  已连接", devices.getAdapter().getItem(0));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery may already be running since permissions were granted. Cancelling it first
        // means the next assert holds only if the scan button starts it.
        adapter.cancelDiscovery();
        activity.findViewById(R.id.device_scan_btn).performClick();
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void pagerWrapsTheCurrentPageWhateverTheChildOrder() {
        // Built directly on the dashboard's context with no attributes, so only the pager's
        // measuring is under test.
        SwipedScrollViewPager pager = new SwipedScrollViewPager(dashboard.get(), null);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Space page = new Space(container.getContext());
                // Pages 0 to 3 get heights 10, 20, 30 and 40.
                page.setMinimumHeight(10 * (position + 1));
                container.addView(page);
                return page;
            }
        });
        // The third page is added first, then its neighbours: the children are not in page order.
        pager.setCurrentItem(2);
        dashboard.get().setContentView(pager);
        DashboardHost.idle();
        // The width is fixed at 100 and the height is capped at 1000, so the pager chooses its own
        // height.
        pager.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));

        // 30 is the height of page 2, the current one. Its neighbours at positions 1 and 3 are 20
        // and 40, so taking the tallest or shortest child would not give 30.
        assertEquals(30, pager.getMeasuredHeight());
    }
}
