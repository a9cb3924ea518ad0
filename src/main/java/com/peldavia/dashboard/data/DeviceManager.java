/*
 * Keeps one shared registry of Bluetooth devices in two lists, bound and scanned, plus a
 * remembered position in each list. Callers reach it through getInstance. They set the positions
 * themselves, because adding a device never moves them.
 */
package com.peldavia.dashboard.data;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager {
    public static DeviceManager instance;
    public List<BluetoothDevice> boundDevices = new ArrayList<>();
    public List<BluetoothDevice> scannedDevices = new ArrayList<>();

    /**
     * The connected device's position in the bound and in the scanned list. Both are -1 until a
     * caller sets them.
     */
    public int boundIndex = -1;
    public int scannedIndex = -1;

    /**
     * Creates the single instance on the first call and returns that same object afterwards, so
     * all callers share the lists and indices.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    /**
     * Rebuilds the list if the public field was set to null. The contains check uses
     * BluetoothDevice equality, so adding the same device twice leaves one entry.
     */
    public void addScannedDevice(BluetoothDevice device) {
        if (scannedDevices == null) {
            scannedDevices = new ArrayList<>();
        }
        if (!scannedDevices.contains(device))
            scannedDevices.add(device);
    }

    public void addBoundDevice(BluetoothDevice device) {
        if (boundDevices == null) {
            boundDevices = new ArrayList<>();
        }
        if (!boundDevices.contains(device))
            boundDevices.add(device);
    }

    public int getScannedIndex() {
        return scannedIndex;
    }

    /**
     * A null list counts as zero. A device present in both lists is counted twice, for example 2
     * bound plus 3 scanned gives 5.
     */
    public int getDeviceCount() {
        int boundCount = boundDevices != null && !boundDevices.isEmpty() ? boundDevices.size() : 0;
        int scannedCount = scannedDevices != null && !scannedDevices.isEmpty() ? scannedDevices.size() : 0;
        return boundCount + scannedCount;
    }

    public int getBoundIndex() {
        return boundIndex;
    }

    public void setScannedIndex(int index) {
        this.scannedIndex = index;
    }

    public void setBoundIndex(int index) {
        this.boundIndex = index;
    }
}
