/*
 * Robolectric tests of the first-run path and Bluetooth discovery. The terms dialog loads a page
 * from the app's assets. Submitting it stores privacy key 1 and brings up the permission dialog.
 * That dialog's positive button requests fine location, Bluetooth scan and Bluetooth connect, and
 * its negative button requests nothing. The other tests set the key to 1 before launching so they
 * start at the permission dialog or beyond. They then check how long discovery runs and how found
 * devices are split into the device manager's lists.
 */
package com.peldavia.dashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.peldavia.dashboard.data.DeviceManager;
import com.peldavia.dashboard.data.SettingsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * Read-only handle used by the tests for stored settings.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default adapter is what the tests poll with isDiscovering to see whether the app started
     * or stopped a scan.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Test
    public void acceptingTheTermsGoesOnToThePermissions() throws Exception {
        DashboardHost.launch();
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        WebView page = terms.findViewById(R.id.dialog_webview);
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());

        terms.findViewById(R.id.submit_dialog_submit).performClick();
        // Drains posted main-thread work so the dismissal and the next dialog have happened before
        // the asserts run.
        DashboardHost.idle();

        assertFalse(terms.isShowing());
        assertEquals(1, SettingsPrefs.getPrivacyKey(app));
        assertTrue(PrivacyDialog.dialog.isShowing());
    }

    @Test
    public void grantedDiscoveryStopsFifteenSecondsAfterEachStart() throws Exception {
        // A stored key of 1 is what the terms dialog's submit writes, so launch skips the terms
        // and shows the permission dialog.
        SettingsPrefs.setPrivacyKey(app, 1);
        ActivityController<? extends Activity> controller = DashboardHost.launch();
        PrivacyDialog.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DashboardHost.idle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        DashboardHost.grantPermissions();
        // The pause and resume come after the grant, and the discovery assert follows this resume.
        controller.pause().resume();
        assertTrue(adapter.isDiscovering());

        // Worked timeline: discovery starts at 0 s and is started again by the resume at 10 s. At
        // 20 s it is still on, and it is off at 25 s, which is 15 s after the second start. A
        // timer counted from the first start would already have ended it at 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(adapter.isDiscovering());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void refusingThePermissionsStartsNoDiscovery() throws Exception {
        SettingsPrefs.setPrivacyKey(app, 1);
        ActivityController<? extends Activity> controller = DashboardHost.launch();
        PrivacyDialog.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        DashboardHost.idle();

        assertFalse(PrivacyDialog.dialog.isShowing());
        // Refusing sends no permission request at all, not a request that is then denied.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void foundDevicesAreFiledByTypeAndTheSavedOneConnectedAgain() throws Exception {
        SettingsPrefs.setPrivacyKey(app, 1);
        DashboardHost.grantPermissions();
        DeviceRecord record = new DeviceRecord();
        record.address = "00:11:22:33:44:03";
        record.deviceType = BluetoothDevice.DEVICE_TYPE_CLASSIC;
        record.connectType = "SPP";
        // The saved record names ...44:03 as a classic SPP device, which the app should reconnect
        // to once discovery reports it.
        SettingsPrefs.setDeviceRecord(app, new Gson().toJson(record));
        DashboardHost.launch();

        BluetoothDevice classic = DashboardHost.carModule("00:11:22:33:44:01", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothDevice le = DashboardHost.carModule("00:11:22:33:44:02", BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothDevice dual = DashboardHost.carModule("00:11:22:33:44:04", BluetoothDevice.DEVICE_TYPE_DUAL);
        BluetoothDevice saved = DashboardHost.carModule("00:11:22:33:44:03", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        for (BluetoothDevice device : new BluetoothDevice[]{classic, le, dual, saved}) {
            DashboardHost.found(device);
        }

        DeviceManager deviceManager = DeviceManager.getInstance();
        // Classic and dual devices land in boundDevices and LE and dual devices in scannedDevices,
        // each in arrival order. The dual device therefore sits in both lists.
        assertEquals(Arrays.asList(classic, dual, saved), deviceManager.boundDevices);
        assertEquals(Arrays.asList(le, dual), deviceManager.scannedDevices);
        // The saved device is third in boundDevices (classic 0, dual 1, saved 2). The reconnect
        // completes asynchronously, so the test polls for index 2.
        DashboardHost.waitFor(() -> deviceManager.getBoundIndex() == 2);
    }
}
