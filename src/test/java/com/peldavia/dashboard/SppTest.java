/*
 * Tests of the classic serial link to the car module. Each test starts with the dashboard
 * launched, permissions granted and one classic device found. A connect request posted on the
 * EventBus binds the device, shows a toast and saves its record as JSON. Bytes written at the
 * car's end of the socket reach the speed display. A failed connect saves nothing, and closing the
 * car's end clears the bound index. A device found while connected makes the dashboard publish a
 * link-up state event.
 */
package com.peldavia.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.widget.TextView;

import com.google.gson.Gson;
import com.peldavia.dashboard.data.DeviceManager;
import com.peldavia.dashboard.data.SettingsPrefs;
import com.peldavia.dashboard.event.ConnectRequestEvent;
import com.peldavia.dashboard.event.ConnectStateEvent;
import com.peldavia.dashboard.spp.SppConnection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SppTest {
    private Activity activity;
    /**
     * The only device found in launch, so once bound it is at index 0.
     */
    private BluetoothDevice car;

    @Before
    public void launch() throws Exception {
        SettingsPrefs.setPrivacyKey(RuntimeEnvironment.getApplication(), 1);
        DashboardHost.grantPermissions();
        activity = DashboardHost.launch().get();
        car = DashboardHost.carModule("00:11:22:33:44:01", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        DashboardHost.found(car);
    }

    private void requestConnect() {
        // The event is posted sticky so a subscriber that registers after the post still receives
        // it.
        EventBus.getDefault().postSticky(new ConnectRequestEvent(car, "SPP"));
    }

    /** The car module's end of the serial link. */
    private OutputStream carEnd() throws Exception {
        // The UUID is the standard Serial Port Profile one. Bytes written to the feeder are read
        // from the socket's input stream, which is how the tests send the car's frames.
        return shadowOf(car.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
    }

    @Test
    public void connectsAndShowsTheCarsFrames() throws Exception {
        requestConnect();
        DashboardHost.waitFor(() -> DeviceManager.getInstance().getBoundIndex() == 0);
        // The toast is the device name followed by "connected successfully" in simplified Chinese.
        assertEquals("T3Y-01连接成功", ShadowToast.getTextOfLatestToast());
        // A successful connect saves the device as a JSON DeviceRecord with address, device type
        // and connect type.
        DeviceRecord record = new Gson().fromJson(SettingsPrefs.getDeviceRecord(activity), DeviceRecord.class);
        assertEquals("00:11:22:33:44:01", record.address);
        assertEquals(BluetoothDevice.DEVICE_TYPE_CLASSIC, record.deviceType);
        assertEquals("SPP", record.connectType);

        // Asked again while connected: the link stays.
        requestConnect();
        // The frame is sent GBK-encoded, as the car would on this link.
        carEnd().write(DashboardHost.FRAME.getBytes("GBK"));
        TextView speed = activity.findViewById(R.id.speed_tv);
        DashboardHost.waitFor(() -> "45".equals(speed.getText().toString()));
        // A second request while connected leaves the binding as it was.
        assertEquals(0, DeviceManager.getInstance().getBoundIndex());
    }

    @Test
    public void failedConnectSavesNothing() throws Exception {
        // The socket is closed before the request, so the connect attempt fails, as the asserts
        // below expect.
        car.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();
        requestConnect();
        // The activity's link is a private field, read by reflection to wait for its state to
        // reach 0.
        SppConnection connection = ReflectionHelpers.getField(activity, "sppConnection");
        DashboardHost.waitFor(() -> connection.getState() == 0);

        // After the failure the stored record stays empty and no device is bound (-1).
        assertEquals("", SettingsPrefs.getDeviceRecord(activity));
        assertEquals(-1, DeviceManager.getInstance().getBoundIndex());
    }

    @Test
    public void lostLinkClearsTheBoundIndex() throws Exception {
        requestConnect();
        DashboardHost.waitFor(() -> DeviceManager.getInstance().getBoundIndex() == 0);
        // Closing the car's end ends the app's input stream. The test expects the app to treat
        // this as a lost link.
        carEnd().close();

        DashboardHost.waitFor(() -> DeviceManager.getInstance().getBoundIndex() == -1);
    }

    /** Another screen hearing what the dashboard says of the link. */
    public static class StateListener {
        /**
         * Most recent event received, or null until one arrives.
         */
        ConnectStateEvent last;

        @Subscribe
        public void onEvent(ConnectStateEvent event) {
            last = event;
        }
    }

    @Test
    public void deviceFoundWhileConnectedReportsTheLinkUp() throws Exception {
        requestConnect();
        DashboardHost.waitFor(() -> DeviceManager.getInstance().getBoundIndex() == 0);
        StateListener listener = new StateListener();
        // Registered only after the connect, and the subscriber is not sticky. Any event it
        // records is therefore posted after this point.
        EventBus.getDefault().register(listener);
        DashboardHost.found(DashboardHost.carModule("00:11:22:33:44:02", BluetoothDevice.DEVICE_TYPE_LE));

        // The new LE device is not connected. The event still reports the existing link as up.
        assertTrue(listener.last.connected);
    }
}
