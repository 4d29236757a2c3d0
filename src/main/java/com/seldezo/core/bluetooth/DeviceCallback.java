/*
 * Callback for connection changes and received data, each keyed by device address.
 */
package com.seldezo.core.bluetooth;

public interface DeviceCallback {
    void onConnectionChanged(String address, String subtype, boolean isDeleted, int state);
    void onDataReceived(String address, String uuid, int length);
}
