package com.peldavia.dashboard;

/**
 * The last connected device, kept as Gson JSON in SettingsPrefs so that discovery can connect it
 * again.
 */
public class DeviceRecord {
    /**
     * Used as the address when the last device is connected again.
     */
    public String address;
    public int deviceType;
    /**
     * The link used, "SPP" or "BLE", as the connect request named it.
     */
    public String connectType;
}
