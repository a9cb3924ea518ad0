/*
 * Bound service for a single GATT link. Callers bind, take the instance from LocalBinder, call
 * initialize(), and then connect(address). The GATT callback reports connection changes, starts
 * service discovery once connected, and forwards each successful read or notification as a
 * broadcast. Every broadcast is restricted to this package. Once connected, callers use the
 * accessor and notification methods, which all act on the GATT that connect created. Unbinding
 * closes that GATT.
 */
package com.peldavia.dashboard.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;

/**
 * The BLE link to the car's module. Connection changes, discovered services and each value read
 * or notified are broadcast to this app only, under the actions DashBoadActivity listens for.
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {
    /**
     * Receivers match these exact strings, so any change must be made on both the sending and
     * receiving sides.
     */
    public static final String ACTION_GATT_CONNECTED = "com.zxw_ble.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.zxw_ble.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.zxw_ble.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.zxw_ble.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.zxw_ble.bluetooth.le.EXTRA_DATA";

    /**
     * The binder returns this same instance, so only a caller in the same process can use it.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                // Service discovery starts only after a connection. Its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing, so listeners wait without hearing an error.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications only arrive here after setCharacteristicNotification and
            // writeDescriptor have enabled them on the peer.
            broadcastData(characteristic);
        }
    };

    private void broadcastUpdate(Intent intent) {
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastData(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // Null or empty values are dropped, so no empty data broadcast is sent.
        if (data != null && data.length > 0) {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            // The text extra is decoded with the platform default charset. The raw bytes go
            // alongside it, so a receiver can decode them another way.
            intent.putExtra(EXTRA_DATA, new String(data));
            intent.putExtra("BLE_BYTE_DATA", data);
            broadcastUpdate(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The GATT is set to null after closing, so a later disconnect does nothing.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        return super.onUnbind(intent);
    }

    /**
     * False when the phone has no Bluetooth adapter.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // bluetoothAdapter stays null if no BluetoothManager is found. connect needs this method
        // to have returned true first.
        return bluetoothAdapter != null;
    }

    /**
     * Drops the previous GATT link and connects to the device at the address; the result comes as
     * a broadcast.
     */
    public void connect(String address) {
        // Only one link is kept: the previous GATT is closed before a new one is made, so
        // callbacks stop arriving from it. Passing false for autoConnect makes a direct connection
        // attempt.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            // Disconnecting keeps the GATT object, and the disconnected callback then broadcasts.
            // The object is closed later, by connect or onUnbind.
            bluetoothGatt.disconnect();
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // This method and the next three use bluetoothGatt without a null check, so connect must
        // have been called first.
        return bluetoothGatt.getServices();
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Writes the enable-notification value to the descriptor.
     */
    public void writeDescriptor(BluetoothGattDescriptor descriptor) {
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // No onDescriptorWrite handler is defined, so the outcome of this write is never reported.
        bluetoothGatt.writeDescriptor(descriptor);
    }
}
