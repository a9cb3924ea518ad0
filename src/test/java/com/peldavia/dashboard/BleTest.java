/*
 * Robolectric tests of the BLE path. Setup grants permissions, launches the app through
 * DashboardHost, and lets discovery find an LE car module. It then posts a sticky BLE connect
 * request, gives the shadow GATT a service holding the data characteristic and its configuration
 * descriptor, and simulates the connection. The tests check the saved device record, the
 * notification enable write and a notified frame reaching the speed view. They also check that a
 * peer disconnect clears the scanned index, and that repeated pause and resume leave one handling
 * per broadcast.
 */
package com.peldavia.dashboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.peldavia.dashboard.ble.BleActivity;
import com.peldavia.dashboard.data.DeviceManager;
import com.peldavia.dashboard.data.SettingsPrefs;
import com.peldavia.dashboard.event.ConnectRequestEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private BluetoothDevice car;
    private BluetoothGatt gatt;
    /**
     * Declared readable and notifying, under the UUID the app looks up, so the app can find it and
     * enable notifications on it.
     */
    private final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(
            UUID.fromString(BleActivity.CHARACTERISTIC_UUID),
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ);

    /** The car module as a BLE peer with its serial service, connected on request. */
    @Before
    public void connect() throws Exception {
        SettingsPrefs.setPrivacyKey(RuntimeEnvironment.getApplication(), 1);
        DashboardHost.grantPermissions();
        controller = DashboardHost.launch();
        activity = controller.get();
        // The name becomes "T3Y-" plus address.substring(15). For "00:11:22:33:44:02" that is
        // "T3Y-02".
        car = DashboardHost.carModule("00:11:22:33:44:02", BluetoothDevice.DEVICE_TYPE_LE);
        // The device is found before the request, so DeviceManager has it as scanned device 0. The
        // first test asserts that index.
        DashboardHost.found(car);

        EventBus.getDefault().postSticky(new ConnectRequestEvent(car, "BLE"));
        // Takes the first GATT this device handed out, which was made when the connect request was
        // handled.
        gatt = shadowOf(car).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The standard Client Characteristic Configuration descriptor, which the
        // enable-notification value is written to.
        data.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        // The service is added before the connection is simulated, so the discovery started by the
        // connected callback finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(car).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Running the main looper delivers the queued broadcasts to the dashboard.
        DashboardHost.idle();
    }

    @Test
    public void connectsAndShowsNotifiedFrames() throws Exception {
        assertEquals(0, DeviceManager.getInstance().getScannedIndex());
        DeviceRecord record = new Gson().fromJson(SettingsPrefs.getDeviceRecord(activity), DeviceRecord.class);
        assertEquals("00:11:22:33:44:02", record.address);
        assertEquals("BLE", record.connectType);
        // The last bytes written on the GATT must be the notification enable value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // Advances the main looper clock by 200 ms, so work posted with a delay up to then runs
        // before the frame arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // The frame's "S:45" field is expected to show as speed 45.
        data.setValue(DashboardHost.FRAME.getBytes("GB2312"));
        // The callback is called directly, the way the stack delivers a notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        DashboardHost.idle();
        assertEquals("45", ((TextView) activity.findViewById(R.id.speed_tv)).getText().toString());
    }

    @Test
    public void peerDisconnectingClearsTheScannedIndex() {
        shadowOf(car).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        DashboardHost.idle();

        // After the peer disconnects, no scanned device is marked connected.
        assertEquals(-1, DeviceManager.getInstance().getScannedIndex());
    }

    @Test
    public void afterPausesAndResumesEachBroadcastIsHandledOnce() {
        // Two pause and resume cycles. If receivers were registered on each resume and never
        // removed, one broadcast would be handled more than once.
        controller.pause().resume().pause().resume();
        // The toast count is taken before the broadcast, so exactly one new toast shows a single
        // handling.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(car).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        DashboardHost.idle();

        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }
}
