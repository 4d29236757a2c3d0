/*
 * Defines a bridge to button devices. Callers register DeviceCallback listeners, filter
 * ButtonData, select a device by address and attach a Session with open and close hooks and a
 * Transport. They can also send text commands and list bonded buttons.
 */
package com.seldezo.core.bluetooth;

import app.device.Transform;

import com.seldezo.pttbuttons.ButtonData;

public interface ButtonBridge {
    public interface Session {
        void onOpened();
        void onClosed();
        boolean isActive();
        Transport getTransport();
    }

    void addCallback(DeviceCallback callback);
    void removeCallback(DeviceCallback callback);

    void setButtonFilter(Transform<ButtonData, Boolean> filter);

    boolean isSupported(String address);

    void selectDevice(String address);

    void setSession(Session session);

    void sendCommand(String command);
    void reset();

    BondedDevice[] getButtons(boolean forSuperMode);
    void notifyStatus(boolean isShown, String message);
    void notifyError(boolean isShown, String message);
}
