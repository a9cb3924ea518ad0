package com.peldavia.dashboard.event;

import android.bluetooth.BluetoothDevice;

/**
 * Asks the dashboard to connect a device, as "SPP" or "BLE". Posted sticky from the settings
 * device page.
 */
public class ConnectRequestEvent {
    private final BluetoothDevice device;
    /**
     * The settings device page sends "SPP" for bound devices and "BLE" for scanned ones.
     */
    private final String type;

    public ConnectRequestEvent(BluetoothDevice device, String type) {
        this.device = device;
        this.type = type;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getType() {
        return type;
    }
}
