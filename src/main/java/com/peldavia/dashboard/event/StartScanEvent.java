package com.peldavia.dashboard.event;

/**
 * Asks the dashboard to start Bluetooth discovery.
 */
public class StartScanEvent {
}
