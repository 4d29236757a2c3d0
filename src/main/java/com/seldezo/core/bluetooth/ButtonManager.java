/*
 * Defines management of button devices keyed by address string: address and status listeners, the
 * known device list, a ButtonData filter, scanning, pairing with a PIN, enabling, forgetting and
 * disconnecting. The signal and battery getters return Integer rather than int, so an
 * implementation can return null.
 */
package com.seldezo.core.bluetooth;

import androidx.annotation.NonNull;

import app.device.Transform;

import com.seldezo.pttbuttons.ButtonData;

import java.util.List;

public interface ButtonManager {
    void addHandler(AddressListener handler);
    void removeHandler(AddressListener handler);

    void addStatusListener(StatusListener handler);
    void removeStatusListener(StatusListener handler);

    void setDeviceList(List<String> deviceList);
    boolean isAvailable();

    void setFilter(@NonNull Transform<ButtonData, Boolean> filter);

    void selectDevice(String address);

    boolean isEnabled();
    void setEnabled(boolean enabled);

    void forgetDevice(String address);

    void clearCache();
    boolean isScanning();

    void startScan();
    void stopScan();

    boolean isBluetoothOn();
    boolean isPaired(String address);
    boolean pairDevice(String address, String pin);

    void setButtons(GattDevice[] buttons);
    void disconnectAll();

    boolean isKnown(String address);

    Integer getSignalLevel(String address);
    Integer getBatteryLevel(String address);
}
