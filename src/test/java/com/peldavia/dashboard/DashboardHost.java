package com.peldavia.dashboard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldavia.dashboard.ble.BluetoothLeService;
import com.peldavia.dashboard.data.DeviceManager;

import org.greenrobot.eventbus.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Runs the app in Robolectric, its host here, the way Android starts it: the launcher activity,
 * with the BLE service's binding registered first. The README's start command runs start(), which
 * prints what the dashboard shows and saves a picture of it to target/dashboard.png. The tests
 * start the app and play the car module through the methods here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardHost {
    /**
     * The frame shared by the tests; BleTest expects 45 on speed_tv after sending it.
     */
    static final String FRAME = "T3Y$S:45;V:80,120;G:D;D:1000;T:10000;W:0;L:1;R:0;E:1;DL:1;FR:0;TR:1";

    /** The launcher activity in a fresh process: no static state left from an earlier launch. */
    static ActivityController<? extends Activity> launch() throws Exception {
        // Clearing the default bus drops subscribers and sticky events, such as a connect request,
        // left from an earlier test.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        PrivacyDialog.dialog = null;
        // Static fields survive between tests run in the same JVM.
        DeviceManager.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not start bound services itself. Registering the binder before launch
        // lets the activity's bindService reach a real service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        // Launching through the launch intent follows whichever activity the manifest names as
        // launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the user grants in Android's permission dialog. */
    static void grantPermissions() {
        // Grants all three, so the check passes on either SDK branch of PrivacyDialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Runs the main looper until the condition holds, while the Bluetooth threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 10 ms, about 3 s. Each round idles the looper so that messages from
        // the Bluetooth threads are handled.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Discovery finding the device. */
    static void found(BluetoothDevice device) {
        // Sent the way discovery reports a device; idling delivers it to the registered receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    /** A car module in range; the adapter hands out this same device for the address. */
    static BluetoothDevice carModule(String address, int type) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // For "00:11:22:33:44:02", substring(15) is "02", which gives the name "T3Y-02".
        shadowOf(device).setName("T3Y-" + address.substring(15));
        shadowOf(device).setType(type);
        return device;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        View root = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw produce real pixels, at the window size that setup laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist;
        // FileOutputStream does not create folders.
        try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Dashboard shown, picture in target/dashboard.png; its words:");
        printTexts(root);
        // Any dialog is drawn in its own window, so it is printed separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Over it, a dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static void printTexts(View view) {
        // isShown skips hidden views and views under hidden parents.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
