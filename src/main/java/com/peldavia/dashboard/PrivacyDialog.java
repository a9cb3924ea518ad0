package com.peldavia.dashboard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for the runtime permissions that discovery and connecting need. When they are granted the
 * callback hears true at once; otherwise the dialog says why they are needed. Agreeing asks
 * Android for them, and the activity's next onResume shows this again to report the grant;
 * refusing reports false.
 */
public class PrivacyDialog {
    /**
     * Kept static so that callers, including the test host, can reach or clear the last dialog.
     */
    public static AlertDialog dialog;

    public interface Callback {
        void onResult(boolean canUsePermission);
    }

    public static void show(final Activity activity, final Callback callback) {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from Android 12 (S),
        // so older systems ask for location alone.
        final String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        boolean granted = true;
        for (String permission : permissions) {
            // All of them must be granted; one missing one shows the dialog.
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onResult(true);
            return;
        }
        dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.permission_message)
                .setCancelable(false)
                .setPositiveButton(R.string.permission_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The callback is not called here. The grant is reported when the activity
                        // resumes and calls show again.
                        ActivityCompat.requestPermissions(activity, permissions, 1);
                    }
                })
                .setNegativeButton(R.string.permission_refuse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.onResult(false);
                    }
                })
                .create();
        dialog.show();
    }
}
