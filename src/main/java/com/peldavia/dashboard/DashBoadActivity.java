/*
 * Drives a vehicle dashboard screen from status text that arrives over either a classic Bluetooth
 * serial link (SPP) or a BLE GATT connection. Discovery results fill the DeviceManager lists, and
 * when a found device matches the saved DeviceRecord by address and type, the activity reconnects
 * to it automatically. A ConnectRequestEvent from EventBus picks SPP or BLE explicitly and drops
 * the other transport first. Incoming bytes, from sppHandler messages or gattReceiver data
 * broadcasts, are decoded to text, parsed by parseVehicleStatus into a VehicleStatus, then applied
 * to the gauges, gear, light, door and seat-belt views. onCreate registers the receivers and binds
 * BluetoothLeService; onDestroy undoes them and clears the shared DeviceManager instance and the
 * static service reference.
 */
package com.peldavia.dashboard;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.peldavia.dashboard.ble.BleActivity;
import com.peldavia.dashboard.ble.BluetoothLeService;
import com.peldavia.dashboard.data.DensityUtil;
import com.peldavia.dashboard.data.DeviceManager;
import com.peldavia.dashboard.data.LocaleHelper;
import com.peldavia.dashboard.data.SettingsPrefs;
import com.peldavia.dashboard.event.ConnectRequestEvent;
import com.peldavia.dashboard.event.ConnectStateEvent;
import com.peldavia.dashboard.event.StartScanEvent;
import com.peldavia.dashboard.spp.SppConnection;
import com.peldavia.dashboard.views.DashBoardView;
import com.peldavia.dashboard.views.DrawBatteryView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements View.OnClickListener only for the settings area, which initViews wires to this
 * activity.
 */
public class DashBoadActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView speedTv, speedUnitTv, rangeTv, rangeUnitTv, batteryTv, frontTrunkTv, behindTrunkTv, doorLeftFrontTv,
                    doorLeftBehindTv, doorRightFrontTv, doorRightBehindTv;
    private ImageView settingsIv, skinLineIv, leftDashboardIv, leftDashboardInnerIv, rightDashboardIv, rightDashboardInnerIv,
            lineUpIv, lineDownIv, toLeftIv, toRightIv, pIv, rIv, nIv, dIv, hIv, carIv, frontTrunkIv, behindTrunkIv, doorLeftFrontIv,
            doorLeftBehindIv, doorRightFrontIv, doorRightBehindIv, seatFrontLeftIv, seatFrontRightIv, seatBehindLeftIv,
            seatBehindCenterIv, seatBehindRightIv, lightNearIv, lightFarIv, lightFogIv, batteryBgIv;
    private LinearLayout lightLayout, settingsLayout;
    private RelativeLayout mainLayout;
    private DrawBatteryView batteryView;
    private View lineSeparator;
    private DashBoardView leftDashBoardView, rightDashBoardView;
    /**
     * Each holds the last target handed to RotationAnimator, so the next animation of that dial
     * starts where the previous one ended rather than from zero.
     */
    private int batteryAngle = 0, speedAngle = 0;
    /**
     * Degrees the battery dial turns at a full 100 percent; updateBatteryAndLights scales the
     * level by sweepAngle / 100, and initViews passes sweepAngle / 10 (23 with the default) to the
     * right gauge view.
     */
    private float sweepAngle = 230;
    /**
     * selectedType is "SPP" or "BLE", set by connectDevice and saved into DeviceRecord once a
     * connection succeeds; rawData carries the decoded BLE text into the runnable posted by
     * handleBleData; the two colour strings are ARGB hex values handed to the battery view per
     * theme.
     */
    private String selectedType = "", rawData, batteryColorDay = "#ffeeeeee", batteryColorNight = "#FF9F8D";

    /**
     *  Current theme
     */
    private int themeMode = 1;
    /**
     * Built lazily on the first showPrivacyDialog call and reused on later calls.
     */
    private AlertDialog privacyDialog;

    private SppConnection sppConnection = null;
    private BluetoothDevice selectedDevice;
    /**
     * Static, so it is shared by every instance of this activity; set when the bind completes, and
     * cleared on service disconnect and in onDestroy, so callers must allow for null.
     */
    private static BluetoothLeService bleService;

    /**
     * Replaced on each services-discovered broadcast with one inner list per GATT service, in the
     * order the service reported them.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicGroups = new ArrayList<>();
    /**
     * Created with the activity, so it posts to the main thread; enableCharacteristics uses it to
     * delay notification setup by 200 ms.
     */
    private Handler gattHandler = new Handler();
    /**
     * The last successfully connected device as loaded from preferences in onCreate; stays null
     * when nothing was saved, which turns off auto-reconnect in deviceFoundReceiver.
     */
    private DeviceRecord deviceRecord;
    private DeviceManager deviceManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Created in initBluetooth; carries the pending stopScanTask, so it must exist before
     * setDiscovering is first called.
     */
    private Handler delayHandler;
    /**
     * True while setDiscovering last turned discovery on and the stop timer has not yet fired.
     */
    private boolean discovering;

    /**
     * Starting always restarts discovery, even when it is already running, and arms the 15 s stop
     * timer again, so discovery stops 15 s after the latest start.
     */
    @SuppressLint("NewApi")
    private void setDiscovering(boolean discover) {
        // Dropping any pending stop first means a repeated start pushes the deadline out, and an
        // explicit stop leaves no timer behind.
        this.delayHandler.removeCallbacks(this.stopScanTask);
        if (discover) {
            startDiscovery();

            // Discovery is stopped automatically 15 seconds after each start.
            this.delayHandler.postDelayed(this.stopScanTask, 15000L);
            // The flag check comes after startDiscovery, so a start while already discovering
            // still restarts the scan; only the flag update is skipped.
            if (this.discovering == discover) {
                return;
            }
        } else {
            if (this.discovering == discover) {
                return;
            }
            // Cancels only when the adapter reports a scan in progress; stopping while not flagged
            // as discovering returns before this point.
            if (bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
        }
        this.discovering = discover;
    }

    /**
     * Posted by setDiscovering(true) on delayHandler, so it runs on the main thread 15 s after the
     * latest start and clears the flag through setDiscovering(false).
     */
    Runnable stopScanTask = new Runnable() {
        public void run() {
            DashBoadActivity.this.setDiscovering(false);
        }
    };

    /**
     * Receives both ACTION_FOUND and ACTION_DISCOVERY_FINISHED, since initBluetooth registers it
     * under two filters.
     */
    private final BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device.getName();
                // Devices without a name are skipped entirely, so they never reach the lists or
                // the auto-reconnect check.
                if (device != null && !TextUtils.isEmpty(name)) {

                    // Classic and dual-mode devices go into the bound list, which the SPP path
                    // later indexes.
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC ||
                        device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                        deviceManager.addBoundDevice(device);
                    }

                    // LE and dual-mode devices go into the scanned list, so a dual-mode device
                    // appears in both lists.
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE ||
                         device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                        deviceManager.addScannedDevice(device);
                    }

                    /**
                     * 更新连接状态在连接之前
                     */
                    EventBus.getDefault().post(new ConnectStateEvent(
                            deviceManager.getBoundIndex() != -1 || deviceManager.getScannedIndex() != -1));

                    // Auto-reconnect: both address and device type must match the saved record,
                    // and the saved connectType chooses SPP or BLE; for SPP, connectDevice returns
                    // early when it is already connecting or connected to this same address, so
                    // repeated sightings do not restart the link.
                    if ((null != deviceRecord) &&
                            (TextUtils.equals(deviceRecord.address, device.getAddress())) &&
                            (deviceRecord.deviceType == device.getType())) {
                        connectDevice(device, deviceRecord.connectType);
                    }
                }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            deviceManager.getDeviceCount();
        }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: views must exist before initBluetooth and the receivers can cause
        // view updates, and the saved DeviceRecord must be loaded before discovery can match
        // against it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard_layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        EventBus.getDefault().register(this);

        // A stored value of 0 means the privacy terms have not been accepted; the dialog's buttons
        // write 0 or 1.
        if (SettingsPrefs.getPrivacyKey(this) == 0) {
            showPrivacyDialog();
        }

        LocaleHelper.setAppLanguage(this, SettingsPrefs.getLanguage(this));

        // This JSON is written by sppHandler or gattReceiver after a successful connection and
        // read back with Gson into deviceRecord.
        String record = SettingsPrefs.getDeviceRecord(this);
        if (!TextUtils.isEmpty(record)) {
            deviceRecord = (new Gson()).fromJson(record, DeviceRecord.class);
        }

        deviceManager = DeviceManager.getInstance();

        initViews();
        initBluetooth();

        connectSppIfIdle();

        // The GATT receiver is not exported, so only broadcasts from inside this app reach it. It
        // is registered once, here, and unregistered in onDestroy.
        ContextCompat.registerReceiver(this, this.gattReceiver, this.gattIntentFilter(),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // The bind completes asynchronously in serviceConnection, so bleService can still be null
        // when the first events arrive.
        bindBleService();
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; the matching unbindService is in
     * onDestroy.
     */
    public void bindBleService(){
        Intent serviceIntent = new Intent(this, BluetoothLeService.class);
        bindService(serviceIntent, this.serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Calls start() only for an existing connection in state 0; any other state, or no connection
     * object, is left as is.
     */
    public void connectSppIfIdle() {
        // State 0: no connection
        if ((null != this.sppConnection) && (this.sppConnection.getState() == 0)) {
            this.sppConnection.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes everything onCreate set up: EventBus registration, the SPP link, any running
        // discovery, both receivers and the service binding.
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        if (sppConnection != null) {
            sppConnection.stop();
        }
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        unregisterReceiver(deviceFoundReceiver);
        unregisterReceiver(gattReceiver);
        unbindService(serviceConnection);
        // Clears the shared DeviceManager instance field so that state does not carry over to a
        // later activity instance.
        DeviceManager.instance = null;
        // The static field would otherwise keep pointing at a service that is no longer bound to
        // this activity.
        bleService = null;
    }

    /**
     * Sticky, so a request posted before this activity registered is delivered at registration;
     * POSTING runs the handler on whichever thread posted the event.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.POSTING)
    public void onEvent(ConnectRequestEvent event) {
        if (null != event) {
            Toast.makeText(this, "开始连接", Toast.LENGTH_SHORT).show();

            // An SPP request drops any BLE link, and any other type stops the SPP link, before
            // connectDevice decides what to do with the type.
            if (TextUtils.equals(event.getType(), "SPP")) {

                if (bleService != null) {
                    bleService.disconnect();
                }
            } else {
                if (sppConnection != null) {
                    sppConnection.stop();
                }
            }

            connectDevice(event.getDevice(), event.getType());
        }
    }

    /**
     * Calls startDiscovery directly rather than setDiscovering, so no 15 s stop timer is armed and
     * the discovering flag is left unchanged.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.POSTING)
    public void onEvent(StartScanEvent event) {
        if (null != event) {
            startDiscovery();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume, so a skin change made in SettingsActivity shows when the user
        // returns.
        applyTheme();

        // Re-sets the label texts from resources so a language change shows on return.
        localizeLabels();

        // Once privacy is accepted, the permission dialog is offered on every resume;
        // showPermissionDialog itself skips the call if that dialog is already showing.
        if (SettingsPrefs.getPrivacyKey(this) == 1) {
            showPermissionDialog();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // When Bluetooth is off it is only switched on here and no SppConnection is made; one is
        // created on a later onStart with Bluetooth on, or lazily by connectDevice for an SPP
        // request.
        if (!this.bluetoothAdapter.isEnabled()) {
            this.bluetoothAdapter.enable();
        } else if ((null == sppConnection)) {
            sppConnection = new SppConnection(this, this.sppHandler);
        }

    }

    /**
     * Only the six open-state labels are set here; the other texts come from live data.
     */
    private void localizeLabels() {
        frontTrunkTv.setText(getResources().getString(R.string.front_open));
        behindTrunkTv.setText(getResources().getString(R.string.trunk_open));
        doorLeftFrontTv.setText(getResources().getString(R.string.left_open));
        doorLeftBehindTv.setText(getResources().getString(R.string.left_behind_open));
        doorRightFrontTv.setText(getResources().getString(R.string.right_open));
        doorRightBehindTv.setText(getResources().getString(R.string.right_behind_open));
    }

    /**
     *  Apply current theme, day or night
     */
    private void applyTheme() {
        // Skips work when the stored skin matches the current one; because themeMode starts at 1,
        // a stored skin of 1 on the first resume applies nothing and the layout's own images stay
        // in place.
        if (themeMode == SettingsPrefs.getSkin(this)) return;

        themeMode = SettingsPrefs.getSkin(this);
        // Skin 1 uses the mipmap image set with white and green1 text and hides the skin line; any
        // other value uses the drawable set, color_second text and a visible skin line.
        if (themeMode == 1) {
            mainLayout.setBackgroundResource(R.mipmap.icon_main_bg);
            skinLineIv.setVisibility(View.GONE);

            settingsIv.setImageResource(R.mipmap.icon_settings);
            leftDashboardIv.setImageResource(R.mipmap.icon_dashboad_speed_bg);
            leftDashboardInnerIv.setImageResource(R.mipmap.icon_dashboad_inner_bg);
            rightDashboardIv.setImageResource(R.mipmap.icon_dashboad_battery_bg);
            rightDashboardInnerIv.setImageResource(R.mipmap.icon_dashboad_inner_bg);
            lineUpIv.setImageResource(R.mipmap.icon_line_up);
            lineDownIv.setImageResource(R.mipmap.icon_line_down);
            toLeftIv.setImageResource(R.mipmap.icon_to_left);
            toRightIv.setImageResource(R.mipmap.icon_to_right);

            pIv.setImageResource(R.mipmap.icon_p);
            rIv.setImageResource(R.mipmap.icon_r);
            nIv.setImageResource(R.mipmap.icon_n);
            dIv.setImageResource(R.mipmap.icon_d);
            hIv.setImageResource(R.mipmap.icon_h);
            carIv.setImageResource(R.mipmap.icon_car);

            frontTrunkIv.setImageResource(R.mipmap.icon_trunk_front);
            behindTrunkIv.setImageResource(R.mipmap.icon_trunk_behind);
            doorLeftFrontIv.setImageResource(R.mipmap.icon_door_left);
            doorLeftBehindIv.setImageResource(R.mipmap.icon_door_left);
            doorRightFrontIv.setImageResource(R.mipmap.icon_door_right);
            doorRightBehindIv.setImageResource(R.mipmap.icon_door_right);

            speedTv.setTextColor(getResources().getColor(R.color.white));
            speedUnitTv.setTextColor(getResources().getColor(R.color.white));
            rangeTv.setTextColor(getResources().getColor(R.color.white));
            rangeUnitTv.setTextColor(getResources().getColor(R.color.white));
            batteryTv.setTextColor(getResources().getColor(R.color.white));
            frontTrunkTv.setTextColor(getResources().getColor(R.color.green1));
            behindTrunkTv.setTextColor(getResources().getColor(R.color.green1));
            doorLeftFrontTv.setTextColor(getResources().getColor(R.color.green1));
            doorLeftBehindTv.setTextColor(getResources().getColor(R.color.green1));
            doorRightFrontTv.setTextColor(getResources().getColor(R.color.green1));
            doorRightBehindTv.setTextColor(getResources().getColor(R.color.green1));

            // Seat icons are reset to a fixed pattern for the theme; the next frame with seat-belt
            // data replaces them through updateIndicators.
            seatFrontLeftIv.setImageResource(R.mipmap.icon_left_seat_belt);
            seatFrontRightIv.setImageResource(R.mipmap.icon_right_un_seat_belt);
            seatBehindLeftIv.setImageResource(R.mipmap.icon_left_un_seat_belt);
            seatBehindCenterIv.setImageResource(R.mipmap.icon_right_un_seat_belt);
            seatBehindRightIv.setImageResource(R.mipmap.icon_right_un_seat_belt);

            lightLayout.setBackgroundResource(R.drawable.transparent_bg);
            lightNearIv.setImageResource(R.mipmap.icon_light_near);
            lightFarIv.setImageResource(R.mipmap.icon_light_far);
            lightFogIv.setImageResource(R.mipmap.icon_light_frog);

            lineSeparator.setBackgroundColor(getResources().getColor(R.color.white));
            batteryBgIv.setImageResource(R.mipmap.icon_battery);

            // The battery fill colour must follow the theme as well, since the view draws it
            // itself rather than from an image.
            batteryView.setElectricColor(batteryColorDay);
        } else {
            mainLayout.setBackgroundResource(R.drawable.icon_main_bg);
            skinLineIv.setVisibility(View.VISIBLE);

            settingsIv.setImageResource(R.drawable.icon_settings);
            leftDashboardIv.setImageResource(R.drawable.icon_dashboad_speed_bg);
            leftDashboardInnerIv.setImageResource(R.drawable.icon_dashboad_inner_bg);
            rightDashboardIv.setImageResource(R.drawable.icon_dashboad_battery_bg);
            rightDashboardInnerIv.setImageResource(R.drawable.icon_dashboad_inner_bg);
            lineUpIv.setImageResource(R.drawable.icon_line_up);
            lineDownIv.setImageResource(R.drawable.icon_line_down);
            toLeftIv.setImageResource(R.drawable.icon_to_left);
            toRightIv.setImageResource(R.drawable.icon_to_right);

            pIv.setImageResource(R.drawable.icon_p);
            rIv.setImageResource(R.drawable.icon_r);
            nIv.setImageResource(R.drawable.icon_n);
            dIv.setImageResource(R.drawable.icon_d);
            hIv.setImageResource(R.drawable.icon_h);
            carIv.setImageResource(R.drawable.icon_car);

            frontTrunkIv.setImageResource(R.drawable.icon_trunk_front);
            behindTrunkIv.setImageResource(R.drawable.icon_trunk_behind);
            doorLeftFrontIv.setImageResource(R.drawable.icon_door_left);
            doorLeftBehindIv.setImageResource(R.drawable.icon_door_left);
            doorRightFrontIv.setImageResource(R.drawable.icon_door_right);
            doorRightBehindIv.setImageResource(R.drawable.icon_door_right);

            speedTv.setTextColor(getResources().getColor(R.color.color_second));
            speedUnitTv.setTextColor(getResources().getColor(R.color.color_second));
            rangeTv.setTextColor(getResources().getColor(R.color.color_second));
            rangeUnitTv.setTextColor(getResources().getColor(R.color.color_second));
            batteryTv.setTextColor(getResources().getColor(R.color.color_second));
            frontTrunkTv.setTextColor(getResources().getColor(R.color.color_second));
            behindTrunkTv.setTextColor(getResources().getColor(R.color.color_second));
            doorLeftFrontTv.setTextColor(getResources().getColor(R.color.color_second));
            doorLeftBehindTv.setTextColor(getResources().getColor(R.color.color_second));
            doorRightFrontTv.setTextColor(getResources().getColor(R.color.color_second));
            doorRightBehindTv.setTextColor(getResources().getColor(R.color.color_second));

            seatFrontLeftIv.setImageResource(R.drawable.icon_left_seat_belt);
            seatFrontRightIv.setImageResource(R.drawable.icon_right_un_seat_belt);
            seatBehindLeftIv.setImageResource(R.drawable.icon_left_un_seat_belt);
            seatBehindCenterIv.setImageResource(R.drawable.icon_right_un_seat_belt);
            seatBehindRightIv.setImageResource(R.drawable.icon_right_un_seat_belt);

            lightLayout.setBackgroundResource(R.drawable.light_bg);
            lightNearIv.setImageResource(R.drawable.icon_light_near);
            lightFarIv.setImageResource(R.drawable.icon_light_far);
            lightFogIv.setImageResource(R.drawable.icon_light_frog);

            lineSeparator.setBackgroundColor(getResources().getColor(R.color.color_second));
            batteryBgIv.setImageResource(R.drawable.icon_battery);

            batteryView.setElectricColor(batteryColorNight);
        }
    }

    /**
     * Removes tab, carriage-return and line-feed characters only, keeping spaces; returns "" for
     * null or empty input, e.g. "S:40\r\n" becomes "S:40".
     */
    public String stripWhitespace(String str) {
        String dest = "";
        if (!TextUtils.isEmpty(str)) {
            Pattern p = Pattern.compile("\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * The raw speed number is used as the rotation target with no scaling, e.g. going from 40 to
     * 60 animates the dial from 40 to 60 degrees.
     */
    private void updateSpeed(VehicleStatus vs) {
        if (null == vs) return;

        speedTv.setText(String.valueOf(vs.speed));

        RotationAnimator.animate(leftDashboardIv, speedAngle, vs.speed);
        speedAngle = vs.speed;
    }

    /**
     * Range and percentage text, the battery bar, the light group and the battery dial are all
     * driven by the same frame.
     */
    private void updateBatteryAndLights(VehicleStatus vs) {
        if (null == vs) return;

        rangeTv.setText(String.valueOf(vs.range));
        batteryTv.setText(vs.batteryLevel + "%");
        batteryView.setElectricQuantity(vs.batteryLevel);

        // Light control
        if ((vs.lightMode == 0) && (vs.fogLight == 0)) {
            lightLayout.setVisibility(View.INVISIBLE);
        } else {
            lightLayout.setVisibility(View.VISIBLE);
            // A lightMode outside 0 to 2 matches no case and leaves the near and far icons
            // unchanged.
            switch (vs.lightMode) {
                case 1:
                    // Near
                    lightNearIv.setVisibility(View.VISIBLE);
                    lightFarIv.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    // Far
                    lightFarIv.setVisibility(View.VISIBLE);
                    lightNearIv.setVisibility(View.INVISIBLE);
                    break;
                case 0:
                    lightNearIv.setVisibility(View.INVISIBLE);
                    lightFarIv.setVisibility(View.INVISIBLE);
                    break;

            }

            // Any non-zero fog value shows the fog icon.
            if (vs.fogLight == 0) {
                lightFogIv.setVisibility(View.INVISIBLE);
            } else {
                lightFogIv.setVisibility(View.VISIBLE);
            }
        }

        // Float math then truncation, e.g. level 80 gives 230 / 100 * 80 = 184 degrees, and level
        // 33 gives 75.9, stored as 75.
        int angle = (int) (sweepAngle / 100 * vs.batteryLevel);
        RotationAnimator.animate(rightDashboardIv, batteryAngle, angle);
        batteryAngle = angle;
    }

    /**
     * Each indicator group is applied independently, and groups whose data is missing or
     * unrecognised keep their previous state.
     */
    private void updateIndicators(VehicleStatus vs) {
        if (null == vs) return;

        // Gear
        if (TextUtils.equals("P", vs.gear)) {
            pIv.setVisibility(View.VISIBLE);
            rIv.setVisibility(View.INVISIBLE);
            nIv.setVisibility(View.INVISIBLE);
            dIv.setVisibility(View.INVISIBLE);
            hIv.setVisibility(View.INVISIBLE);
        } else if (TextUtils.equals("R", vs.gear)) {
            pIv.setVisibility(View.INVISIBLE);
            rIv.setVisibility(View.VISIBLE);
            nIv.setVisibility(View.INVISIBLE);
            dIv.setVisibility(View.INVISIBLE);
            hIv.setVisibility(View.INVISIBLE);
        } else if (TextUtils.equals("N", vs.gear)) {
            pIv.setVisibility(View.INVISIBLE);
            rIv.setVisibility(View.INVISIBLE);
            nIv.setVisibility(View.VISIBLE);
            dIv.setVisibility(View.INVISIBLE);
            hIv.setVisibility(View.INVISIBLE);
        } else if (TextUtils.equals("D", vs.gear)) {
            pIv.setVisibility(View.INVISIBLE);
            rIv.setVisibility(View.INVISIBLE);
            nIv.setVisibility(View.INVISIBLE);
            dIv.setVisibility(View.VISIBLE);
            hIv.setVisibility(View.INVISIBLE);
        } else if (TextUtils.equals("H", vs.gear)) {
            pIv.setVisibility(View.INVISIBLE);
            rIv.setVisibility(View.INVISIBLE);
            nIv.setVisibility(View.INVISIBLE);
            dIv.setVisibility(View.INVISIBLE);
            hIv.setVisibility(View.VISIBLE);
        }

        // Hazard on shows both arrows and ignores the individual turn values; turn arrows use GONE
        // while the gear icons use INVISIBLE.
        if (vs.hazardLight == 1) {
            toLeftIv.setVisibility(View.VISIBLE);
            toRightIv.setVisibility(View.VISIBLE);
        } else {
            if (vs.leftTurnLight == 0) {
                toLeftIv.setVisibility(View.GONE);
            } else {
                toLeftIv.setVisibility(View.VISIBLE);
            }
            if (vs.rightTurnLight == 0) {
                toRightIv.setVisibility(View.GONE);
            } else {
                toRightIv.setVisibility(View.VISIBLE);
            }
        }

        // Front trunk
        if (vs.frontTrunkOpen == 0) {
            // 0 hides both the label and the icon; any other value shows them.
            frontTrunkTv.setVisibility(View.GONE);
            frontTrunkIv.setVisibility(View.GONE);
        } else {
            frontTrunkTv.setVisibility(View.VISIBLE);
            frontTrunkIv.setVisibility(View.VISIBLE);
        }

        // Behind trunk
        if (vs.rearTrunkOpen == 0) {
            behindTrunkIv.setVisibility(View.GONE);
            behindTrunkTv.setVisibility(View.GONE);
        } else {
            behindTrunkIv.setVisibility(View.VISIBLE);
            behindTrunkTv.setVisibility(View.VISIBLE);
        }

        // Door
        // Door(states, binary) high ⬆ low ⬇ : 0000(all close), left front, right front, left behind, right behind
        if (!TextUtils.isEmpty(vs.doorStates) && (vs.doorStates.length() >= 4)) {
            // Left front
            if (TextUtils.equals(vs.doorStates.substring(0,1), "0")) {
                // Each character of doorStates is one door in the order left front, right front,
                // left behind, right behind; "0" is closed and anything else open, e.g. "1001"
                // shows the left-front and right-behind doors; strings shorter than four
                // characters skip every door update.
                doorLeftFrontTv.setVisibility(View.GONE);
                doorLeftFrontIv.setVisibility(View.GONE);
            } else {
                doorLeftFrontTv.setVisibility(View.VISIBLE);
                doorLeftFrontIv.setVisibility(View.VISIBLE);
            }

            // Right front
            if (TextUtils.equals(vs.doorStates.substring(1, 2), "0")) {
                doorRightFrontTv.setVisibility(View.GONE);
                doorRightFrontIv.setVisibility(View.GONE);
            } else {
                doorRightFrontTv.setVisibility(View.VISIBLE);
                doorRightFrontIv.setVisibility(View.VISIBLE);
            }

            // Left behind
            if (TextUtils.equals(vs.doorStates.substring(2, 3), "0")) {
                doorLeftBehindTv.setVisibility(View.GONE);
                doorLeftBehindIv.setVisibility(View.GONE);
            } else {
                doorLeftBehindTv.setVisibility(View.VISIBLE);
                doorLeftBehindIv.setVisibility(View.VISIBLE);
            }

            // Right behind
            if (TextUtils.equals(vs.doorStates.substring(3, 4), "0")) {
                doorRightBehindTv.setVisibility(View.GONE);
                doorRightBehindIv.setVisibility(View.GONE);
            } else {
                doorRightBehindTv.setVisibility(View.VISIBLE);
                doorRightBehindIv.setVisibility(View.VISIBLE);
            }
        }

        // Seat belts(states, binary) 00000(all off), front left, front right, behind left, behind center, behind right
        if (!TextUtils.isEmpty(vs.seatBeltStates) && (vs.seatBeltStates.length() >= 5)) {
            // Left front
            if (TextUtils.equals(vs.seatBeltStates.substring(0,1), "1")) {
                // Each character of seatBeltStates is one seat, and only "1" selects the fastened
                // image; themeMode picks the mipmap or drawable set to match applyTheme, e.g.
                // "10001" shows the front-left and behind-right belts fastened; strings shorter
                // than five characters skip every seat update.
                if (themeMode == 1) {
                    seatFrontLeftIv.setImageResource(R.mipmap.icon_left_seat_belt);
                } else {
                    seatFrontLeftIv.setImageResource(R.drawable.icon_left_seat_belt);
                }
            } else {
                if (themeMode == 1) {
                    seatFrontLeftIv.setImageResource(R.mipmap.icon_left_un_seat_belt);
                } else {
                    seatFrontLeftIv.setImageResource(R.drawable.icon_left_un_seat_belt);
                }
            }

            // Right front
            if (TextUtils.equals(vs.seatBeltStates.substring(1, 2), "1")) {
                if (themeMode == 1) {
                    seatFrontRightIv.setImageResource(R.mipmap.icon_right_seat_belt);
                } else {
                    seatFrontRightIv.setImageResource(R.drawable.icon_right_seat_belt);
                }
            } else {
                if (themeMode == 1) {
                    seatFrontRightIv.setImageResource(R.mipmap.icon_right_un_seat_belt);
                } else {
                    seatFrontRightIv.setImageResource(R.drawable.icon_right_un_seat_belt);
                }
            }

            // Left behind
            if (TextUtils.equals(vs.seatBeltStates.substring(2, 3), "1")) {
                if (themeMode == 1) {
                    seatBehindLeftIv.setImageResource(R.mipmap.icon_left_seat_belt);
                } else {
                    seatBehindLeftIv.setImageResource(R.drawable.icon_left_seat_belt);
                }
            } else {
                if (themeMode == 1) {
                    seatBehindLeftIv.setImageResource(R.mipmap.icon_left_un_seat_belt);
                } else {
                    seatBehindLeftIv.setImageResource(R.drawable.icon_left_un_seat_belt);
                }
            }

            // Center behind
            if (TextUtils.equals(vs.seatBeltStates.substring(3, 4), "1")) {
                if (themeMode == 1) {
                    seatBehindCenterIv.setImageResource(R.mipmap.icon_right_seat_belt);
                } else {
                    seatBehindCenterIv.setImageResource(R.drawable.icon_right_seat_belt);
                }
            } else {
                if (themeMode == 1) {
                    seatBehindCenterIv.setImageResource(R.mipmap.icon_right_un_seat_belt);
                } else {
                    seatBehindCenterIv.setImageResource(R.drawable.icon_right_un_seat_belt);
                }
            }

            // Right behind
            if (TextUtils.equals(vs.seatBeltStates.substring(4, 5), "1")) {
                if (themeMode == 1) {
                    seatBehindRightIv.setImageResource(R.mipmap.icon_right_seat_belt);
                } else {
                    seatBehindRightIv.setImageResource(R.drawable.icon_right_seat_belt);
                }
            } else {
                if (themeMode == 1) {
                    seatBehindRightIv.setImageResource(R.mipmap.icon_right_un_seat_belt);
                } else {
                    seatBehindRightIv.setImageResource(R.drawable.icon_right_un_seat_belt);
                }
            }
        }
    }

    /**
     * A null status, which parseVehicleStatus returns for any rejected frame, leaves every view as
     * it was.
     */
    private void applyVehicleStatus(VehicleStatus vs) {
        if (null == vs) return;
        // Update speed
        updateSpeed(vs);

        // Battery and Lights
        updateBatteryAndLights(vs);

        // Display indicators
        updateIndicators(vs);
    }

    /**
     * Decodes only the first len bytes of the buffer as GBK; it runs on sppHandler's thread, so it
     * updates views directly.
     */
    private void handleSppData(byte[] data, int len) {
        String res = "";
        try {
            res = new String(data, 0, len, "GBK"); // Chinese character
        } catch (UnsupportedEncodingException ex) {
            // GBK is not guaranteed on every runtime, so an unsupported charset is rethrown as an
            // unchecked exception instead of being ignored.
            throw new RuntimeException("Unsupported   encoding   type.");
        }
        VehicleStatus vs = parseVehicleStatus(res);

        applyVehicleStatus(vs);

    }

    /**
     * The text that is parsed comes from the BLE_BYTE_DATA byte extra decoded as GB2312; the
     * passed string is kept only when that decoding throws.
     */
    private void handleBleData(String receiveText, Intent intent) {
        byte[] data;
        try {
            data = intent.getByteArrayExtra("BLE_BYTE_DATA");
            if ((data == null)){
                System.out.println("data is null!!!!!!");
            }
            receiveText = new String(data, 0, data.length, "GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The decoded text travels to the UI runnable through this field rather than as a captured
        // local.
        rawData = receiveText;
        // runOnUiThread runs the runnable at once when already on the main thread and queues it
        // otherwise.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VehicleStatus vs = parseVehicleStatus(rawData);
                applyVehicleStatus(vs);
            }
        });
    }

    /**
     * A frame is "T3Y$" followed by semicolon-separated KEY:VALUE fields, e.g.
     * "T3Y$S:60;V:80,250;G:D;D:1000" gives speed 60, battery 80, range 250, gear D and doorStates
     * "1000"; fields missing from a frame keep what new VehicleStatus() set.
     */
    private VehicleStatus parseVehicleStatus(String rawData) {
        if (TextUtils.isEmpty(rawData)) return null;
        // The prefix is checked before whitespace stripping, so a frame with leading tab or
        // newline characters is rejected.
        if (!rawData.startsWith("T3Y$")) {
            return null;
        }

        // Clear \t,\r,\n
        String newRaw = stripWhitespace(rawData);

        VehicleStatus vs = new VehicleStatus();

        // Truncate raw data, from index 4 to end.
        String[] raws = newRaw.substring(4, newRaw.length()).split(";");

        // The first four characters (the prefix) are dropped and the rest is split on ';';
        // trailing empty fields are discarded by split.
        try {
            String signal = "";
            String[] vStatus = null;
            // Keys are matched by prefix and in this order, so the two-letter keys must stay
            // first: "TR:1" must reach the rear trunk before "T" catches seat belts, and "DL:1"
            // the fog light before "D" catches doors; if a key repeats, the later field wins.
            for (int i=0; i<raws.length; i++) {
                signal = raws[i];

                // front trunk
                if (signal.startsWith("FR")) {
                    signal = signal.split(":")[1];
                    vs.frontTrunkOpen = Integer.parseInt(signal);
                } else if (signal.startsWith("TR")) {
                    // behind trunk
                    signal = signal.split(":")[1];
                    vs.rearTrunkOpen = Integer.parseInt(signal);
                } else if (signal.startsWith("DL")) {
                    // fog light
                    signal = signal.split(":")[1];
                    vs.fogLight = Integer.parseInt(signal);
                } else if (signal.startsWith("V")) {
                    // Battery level and Remaining range
                    signal = signal.split(":")[1];
                    // The V value holds two integers, battery level then range, e.g. "V:80,250".
                    vStatus = signal.split(",");
                    vs.batteryLevel = Integer.parseInt(vStatus[0]);
                    vs.range = Integer.parseInt(vStatus[1]);
                } else if (signal.startsWith("S")) {
                    // Speed
                    signal = signal.split(":")[1];
                    vs.speed = Integer.parseInt(signal);
                } else if (signal.startsWith("G")) {
                    // Gear
                    signal = signal.split(":")[1];
                    vs.gear = signal;
                } else if (signal.startsWith("D")) {
                    // Door(states, binary) high ⬆ low ⬇ : 0000(all close), left front, right front, left behind, right behind
                    signal = signal.split(":")[1];
                    vs.doorStates = signal;
                } else if (signal.startsWith("B")) {
                    // Parsed but not used
                    signal = signal.split(":")[1];
                    // The value is still parsed, so a non-numeric B field rejects the whole frame.
                    Integer.parseInt(signal);
                } else if (signal.startsWith("T")) {
                    // Seat belts(states, binary) 00000(all off), front left, front right, behind left, behind center, behind right
                    signal = signal.split(":")[1];
                    vs.seatBeltStates = signal;
                } else if (signal.startsWith("W")) {
                    // Hazard light
                    signal = signal.split(":")[1];
                    vs.hazardLight = Integer.parseInt(signal);
                } else if (signal.startsWith("L")) {
                    // Left turn light
                    signal = signal.split(":")[1];
                    vs.leftTurnLight = Integer.parseInt(signal);
                } else if (signal.startsWith("R")) {
                    // Right turn light
                    signal = signal.split(":")[1];
                    vs.rightTurnLight = Integer.parseInt(signal);
                } else if (signal.startsWith("E")) {
                    // Light mode
                    signal = signal.split(":")[1];
                    vs.lightMode = Integer.parseInt(signal);
                }

            }
        } catch (Exception ex) {
            // Any failure, such as a field without ':' or a non-integer value, discards the whole
            // frame rather than applying part of it.
            return null;
        }

        return vs;
    }

    /**
     * what 1 carries a connection state in arg1, what 2 a read buffer in obj with its length in
     * arg1, and what 3 is ignored.
     */
    private final Handler sppHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Connection state changed
                    switch (msg.arg1) {
                        // States 0 and 1 both count as disconnected: the bound selection is
                        // cleared and listeners are told the link is down.
                        case 0:
                        case 1:
                            DeviceManager.getInstance().setBoundIndex(-1);
                            EventBus.getDefault().post(new ConnectStateEvent(false));
                            break;
                        // State 3 means connected: the device chosen in connectDevice is saved as
                        // the reconnect record, with its current type, address and transport.
                        case 3:
                            Toast.makeText(DashBoadActivity.this, selectedDevice.getName() + "连接成功", Toast.LENGTH_SHORT).show();

                            DeviceRecord record = new DeviceRecord();

                            record.deviceType = DashBoadActivity.this.selectedDevice.getType();
                            record.address = DashBoadActivity.this.selectedDevice.getAddress();
                            record.connectType = selectedType;
                            SettingsPrefs.setDeviceRecord(DashBoadActivity.this, (new Gson()).toJson(record));

                            // Position of the connected device in the bound list; indexOf gives -1
                            // when the device is not listed.
                            int index  = DeviceManager.getInstance().boundDevices.indexOf(selectedDevice);
                            DeviceManager.getInstance().setBoundIndex(index);

                            EventBus.getDefault().post(new ConnectStateEvent(true));
                            break;
                    }

                    break;
                case 2:
                    // Data received
                    byte[] readBuffer = (byte[]) msg.obj;
                    handleSppData(readBuffer, msg.arg1);
                    break;
                case 3:
                    break;
            }

        }
    };

    /**
     * If the service fails to initialize, the activity finishes; otherwise bleService stays set
     * until disconnect or onDestroy.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            bleService = ((BluetoothLeService.LocalBinder)binder).getService();
            if (!bleService.initialize()) {
                finish();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };

    /**
     * Rebuilds characteristicGroups, writes every descriptor of every characteristic through
     * bleService, and for the characteristic matching BleActivity.CHARACTERISTIC_UUID schedules
     * notification enable plus a read 200 ms later; since the delayed runnable runs after this
     * method returns, it follows all the descriptor writes issued in this pass.
     */
    private void enableCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        characteristicGroups = new ArrayList<>();

        // Loops through available GATT Services.
        Iterator<BluetoothGattService> serviceIterator = gattServices.iterator();

        while (serviceIterator.hasNext()) {
            BluetoothGattService gattService = serviceIterator.next();
            uuid = gattService.getUuid().toString();
            System.out.println("Service uuid:" + uuid);
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
            Iterator<BluetoothGattCharacteristic> characteristicIterator = gattCharacteristics.iterator();


            while (characteristicIterator.hasNext()) {
                BluetoothGattCharacteristic gattCharacteristic = characteristicIterator.next();
                characteristics.add(gattCharacteristic);
                uuid = gattCharacteristic.getUuid().toString();
                if (gattCharacteristic.getUuid().toString().equals(BleActivity.CHARACTERISTIC_UUID)) {
                    // Notification is enabled before the read so later value changes are delivered
                    // as data broadcasts, not only this first read.
                    gattHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("readCharacteristic");
                            bleService.setCharacteristicNotification(gattCharacteristic, true);
                            bleService.readCharacteristic(gattCharacteristic);
                        }
                    }, 200);


                    System.out.println("Client uuid:" + uuid);
                }

                Iterator<BluetoothGattDescriptor> descriptorIterator = gattCharacteristic.getDescriptors().iterator();

                while (descriptorIterator.hasNext()) {
                    BluetoothGattDescriptor bluetoothGattDescriptor = descriptorIterator.next();

                    System.out.println("---descriptor UUID:" + bluetoothGattDescriptor.getUuid());

                    // No descriptor is filtered by UUID; every one found is written.
                    bleService.writeDescriptor(bluetoothGattDescriptor);
                }
            }
            // One group is added per service even when it has no characteristics, keeping the
            // outer list aligned with the service list.
            characteristicGroups.add(characteristics);
        }
    }

    /**
     * Handles the four BLE service actions from gattIntentFilter; connected and disconnected
     * update the scanned selection and post ConnectStateEvent.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Saves the device chosen in connectDevice as the reconnect record and selects its
            // position in the scanned list, the LE counterpart of the SPP path in sppHandler.
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {

                Toast.makeText(DashBoadActivity.this, selectedDevice.getName() + "连接成功", Toast.LENGTH_SHORT).show();

                DeviceRecord record = new DeviceRecord();

                record.deviceType = DashBoadActivity.this.selectedDevice.getType();
                record.address = DashBoadActivity.this.selectedDevice.getAddress();
                record.connectType = selectedType;
                SettingsPrefs.setDeviceRecord(DashBoadActivity.this, (new Gson()).toJson(record));

                // indexOf gives -1 when the connected device was never added to the scanned list.
                int index  = DeviceManager.getInstance().scannedDevices.indexOf(selectedDevice);
                DeviceManager.getInstance().setScannedIndex(index);

                EventBus.getDefault().post(new ConnectStateEvent(true));
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                DeviceManager.getInstance().setScannedIndex(-1);
                EventBus.getDefault().post(new ConnectStateEvent(false));
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                enableCharacteristics(bleService.getSupportedGattServices());
                System.out.println("BroadcastReceiver :device SERVICES_DISCOVERED");
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                try {
                    if(intent.getExtras().getString(BluetoothLeService.EXTRA_DATA)!=null){
                        handleBleData(intent.getExtras().getString(BluetoothLeService.EXTRA_DATA), intent);

                        System.out.println("BroadcastReceiver onData:" + intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * Must list every action gattReceiver checks, or those broadcasts never reach it.
     */
    private IntentFilter gattIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * SPP: create the connection if needed, ignore a request for the address already connecting or
     * connected (states 2 and 3), otherwise stop the current link and connect; BLE: connect by
     * address only when the service is bound; any other type shows a failure toast.
     */
    private void connectDevice(BluetoothDevice device, String type) {
        if (device == null) return;
        if (TextUtils.equals(type, "SPP")) {
                    if ((null == sppConnection)) {
                        sppConnection = new SppConnection(this, this.sppHandler);
                    }

                    // States 2 and 3: connection in progress or established
                    if ((sppConnection.getState() == 2) ||
                            (sppConnection.getState() == 3)) {

                        if (TextUtils.equals(selectedDevice.getAddress(), device.getAddress())) {
                            return;
                        } else {
                            sppConnection.stop();
                        }
                    }

            // selectedDevice and selectedType are set before connecting because the success
            // handlers read them to build the saved record.
            selectedDevice = device;
            selectedType = type;
            sppConnection.connect(device);
        } else if (TextUtils.equals(type, "BLE")) {
            // When bleService is still null, the device is recorded as selected but no connection
            // is attempted.
            selectedDevice = device;
            selectedType = type;
            if (bleService != null) {
                bleService.connect(device.getAddress());
            }
        } else {
            Toast.makeText(this, "未知设备,连接失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancelling first makes a call during an active scan restart it instead of being a no-op.
     */
    private void startDiscovery() {
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    /**
     * delayHandler is created here, so setDiscovering must not run before this method.
     */
    private void initBluetooth() {
        delayHandler = new Handler();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (null == bluetoothAdapter) {
            (new AlertDialog.Builder(this)).setMessage("该设备不支持蓝牙功能").create().show();
            this.finish();
        }

        // The same receiver gets two registrations, one per action; the single unregisterReceiver
        // in onDestroy removes both.
        IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(this.deviceFoundReceiver, foundFilter);
        IntentFilter finishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(this.deviceFoundReceiver, finishedFilter);
    }

    /**
     * Every view field used by applyTheme and the update methods is looked up here, so this must
     * run before the first resume or data frame.
     */
    private void initViews() {
        mainLayout = findViewById(R.id.main_layout);

        settingsLayout = findViewById(R.id.settings_layout);
        settingsIv = findViewById(R.id.settings_iv);
        skinLineIv = findViewById(R.id.skin_line_iv);
        leftDashboardIv = findViewById(R.id.left_dashboad_iv);
        leftDashboardInnerIv = findViewById(R.id.left_dashboad_inner_iv);
        rightDashboardIv = findViewById(R.id.right_dashboad_iv);
        rightDashboardInnerIv = findViewById(R.id.right_dashboad_inner_iv);
        speedTv = findViewById(R.id.speed_tv);
        speedUnitTv = findViewById(R.id.speed_unit_tv);
        rangeTv = findViewById(R.id.range_tv);
        rangeUnitTv = findViewById(R.id.range_unit_tv);
        batteryTv = findViewById(R.id.battery_tv);
        lineUpIv = findViewById(R.id.line_up_iv);
        lineDownIv = findViewById(R.id.line_down_iv);
        toLeftIv = findViewById(R.id.to_left_iv);
        toRightIv = findViewById(R.id.to_right_iv);
        pIv = findViewById(R.id.p_iv);
        rIv = findViewById(R.id.r_iv);
        nIv = findViewById(R.id.n_iv);
        dIv = findViewById(R.id.d_iv);
        hIv = findViewById(R.id.h_iv);
        frontTrunkTv = findViewById(R.id.front_trunk_tv);
        behindTrunkTv = findViewById(R.id.behind_trunk_tv);
        carIv = findViewById(R.id.car_iv);
        frontTrunkIv = findViewById(R.id.front_trunk_iv);
        behindTrunkIv = findViewById(R.id.behind_trunk_iv);
        doorLeftFrontIv = findViewById(R.id.door_left_front_iv);
        doorLeftBehindIv = findViewById(R.id.door_left_behind_iv);
        doorRightFrontIv = findViewById(R.id.door_right_front_iv);
        doorRightBehindIv = findViewById(R.id.door_right_behind_iv);
        doorLeftFrontTv = findViewById(R.id.door_left_front_tv);
        doorLeftBehindTv = findViewById(R.id.door_left_behind_tv);
        doorRightFrontTv = findViewById(R.id.door_right_front_tv);
        doorRightBehindTv = findViewById(R.id.door_right_behind_tv);
        seatFrontLeftIv = findViewById(R.id.seat_front_left_iv);
        seatFrontRightIv = findViewById(R.id.seat_front_right_iv);
        seatBehindLeftIv = findViewById(R.id.seat_behind_left_iv);
        seatBehindCenterIv = findViewById(R.id.seat_behind_center_iv);
        seatBehindRightIv = findViewById(R.id.seat_behind_right_iv);
        lightLayout = findViewById(R.id.light_layout);
        lightNearIv = findViewById(R.id.light_near_iv);
        lightFarIv = findViewById(R.id.light_far_iv);
        lightFogIv = findViewById(R.id.light_frog_iv);
        batteryBgIv = findViewById(R.id.battery_bg_iv);

        batteryView = findViewById(R.id.battery_view);
        lineSeparator = findViewById(R.id.line_seperate);

        leftDashBoardView = findViewById(R.id.dashBoardView_left);
        rightDashBoardView = findViewById(R.id.dashBoardView_right);

        // The battery bar shows 50 until the first frame sets the real level.
        batteryView.setElectricQuantity(50);

        leftDashBoardView.setData("%.1f°C", 260, 0, 20, 20F, DensityUtil.dp2px(this,
                14), 140);
        // The right gauge's data is tied to sweepAngle, so changing sweepAngle also changes what
        // this view is given.
        rightDashBoardView.setData("%.1f°C", 100, 0, 10, sweepAngle/10, DensityUtil.dp2px(this,
                16), 157);
        settingsLayout.setOnClickListener(this);
    }

    /**
     * Cannot be dismissed by touching outside or pressing back; cancel stores 0, finishes and ends
     * the process, while submit stores 1 and moves on to the permission dialog.
     */
    public void showPrivacyDialog() {
        if (privacyDialog == null) {
            privacyDialog = new AlertDialog.Builder(this).create();
            privacyDialog.setCanceledOnTouchOutside(false);//不能取消掉对话框
            privacyDialog.setCancelable(false);//返回键或者search键也不能取消

            View view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_layout, null);
            BridgeWebView webView = view.findViewById(R.id.dialog_webview);
            webView.loadUrl("file:///android_asset/index.html");

            view.findViewById(R.id.submit_dialog_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SettingsPrefs.setPrivacyKey(DashBoadActivity.this, 0);
                    privacyDialog.dismiss();
                    DashBoadActivity.this.finish();
                    System.exit(0);

                }
            });
            view.findViewById(R.id.submit_dialog_submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    privacyDialog.dismiss();
                    SettingsPrefs.setPrivacyKey(DashBoadActivity.this, 1);

                    showPermissionDialog();
                }
            });
            privacyDialog.setView(view);
        }

        // Window attributes are changed after show() so the height wraps the content each time the
        // dialog is shown.
        privacyDialog.show();
        WindowManager.LayoutParams params = privacyDialog.getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;//dialog自适应高度
        privacyDialog.getWindow().setAttributes(params);
    }

    /**
     * The static PrivacyDialog.dialog check stops a second dialog from stacking when both onResume
     * and the privacy submit button ask for it.
     */
    private void showPermissionDialog() {
        //弹出对话框之前判断是否已经弹出了
        if(PrivacyDialog.dialog != null && PrivacyDialog.dialog.isShowing()){
            return;
        }
        PrivacyDialog.show(DashBoadActivity.this, new PrivacyDialog.Callback() {
            @Override
            public void onResult(boolean canUsePermission) {
                // Permission granted starts discovery through setDiscovering, so the 15 s stop
                // timer is armed.
                if (canUsePermission) {
                    DashBoadActivity.this.setDiscovering(true);
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the settings area is wired to this listener, so other ids are ignored.
        if (v.getId() == R.id.settings_layout) {
            SettingsActivity.start(this);
        }
    }


}
