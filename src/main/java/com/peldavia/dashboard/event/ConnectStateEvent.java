package com.peldavia.dashboard.event;

/**
 * Posted by the dashboard on connect, disconnect and each device found, so that the device page
 * refreshes its lists.
 */
public class ConnectStateEvent {
    /**
     * The device page ignores this flag and refreshes on every event.
     */
    public final boolean connected;

    public ConnectStateEvent(boolean connected) {
        this.connected = connected;
    }
}
