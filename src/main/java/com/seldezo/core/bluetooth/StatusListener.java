/*
 * Listener for device errors, statuses and events keyed by address, and for the signal level
 * together with its maximum.
 */
package com.seldezo.core.bluetooth;

public interface StatusListener {
    void onDeviceError(String address, String message);
    void onDeviceStatus(String address, String message);
    void onSignalChanged(int level, int maxLevel);
    void onDeviceEvent(String address, String message);
}
