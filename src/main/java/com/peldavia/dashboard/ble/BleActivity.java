package com.peldavia.dashboard.ble;

/**
 * Despite the name, this holds only the characteristic constant.
 */
public class BleActivity {
    /**
     * The car module's data characteristic, as UUID.toString() spells it.
     */
    public static final String CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
}
