/*
 * Generic BLE PTT button: a Contact with the BluetoothLe source type that is also its own
 * ConnectionProvider. fromJson first lets AinaButton.fromJson try the object and falls back to a
 * plain instance, then reads contacts. getConnectionType combines the connection state with the
 * RSSI from the shared ButtonManager into one code, and disconnect asks that manager to forget the
 * device.
 */
package com.seldezo.platform.buttons;

import androidx.annotation.CallSuper;

import com.seldezo.client.core.Contact;
import com.seldezo.core.bluetooth.ButtonManager;
import com.seldezo.pttbuttons.BleConnectionMonitor;
import com.seldezo.pttbuttons.ButtonSourceType;
import com.seldezo.pttbuttons.Connection;
import com.seldezo.pttbuttons.ConnectionProvider;
import com.seldezo.platform.AppGlobals;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic Bluetooth Low Energy button.
 */
public class BluetoothLePttButton extends Contact implements ConnectionProvider {
    public BluetoothLePttButton(String id, String name, Mode mode, boolean handleInBackground) {
        super(id, name, mode, ButtonSourceType.BluetoothLe, handleInBackground);
    }

    /**
     * Returns null for null input, or when the fallback path lacks id, name, mode or
     * handleInBackground or finds a mistyped value, because the JSONException is swallowed.
     */
    public static BluetoothLePttButton fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            BluetoothLePttButton b = AinaButton.fromJson(json);
            if (b == null) {
                b = new BluetoothLePttButton(json.getString("id"), json.getString("name"),
                        Mode.fromValue(json.getInt("mode")), json.getBoolean("handleInBackground"));
            }
            b.readButtonContacts(json);
            return b;
        } catch (JSONException ignore) {
        }
        return null;
    }

    @Override
    public Connection getConnection() {
        // A new connection instance is created each time.
        return new BleConnectionMonitor(getId(), AppGlobals.getAnalyticsTracker());
    }

    @Override
    public int getConnectionType() {
        // The cast holds because getConnection here always builds a BleConnectionMonitor; a
        // subclass returning another Connection type would fail at this line.
        BleConnectionMonitor conn = (BleConnectionMonitor) getConnection();
        if (!conn.isConnected()) {
            return -1; // disconnected
        }

        // Possible results: -1 when disconnected, -2 when connected with no signal reading,
        // otherwise a level from 0 to 4.
        Integer rssi = null;
        ButtonManager m = AppGlobals.getAnalyticsTracker();
        if (m != null) {
            rssi = m.getSignalLevel(getId());
        }
        if (rssi == null) {
            return -2; // connected, signal level unknown
        }

        // Example: rssi -60 fails >= -50 but passes > -75, giving 3; -50 gives 4; -95 fails every
        // test and gives 0.
        int r = (int) rssi;
        // Signal level from 0 to 4 by RSSI
        return (r >= -50 ? 4
                : r > -75 ? 3
                : r > -85 ? 2
                : r > -95 ? 1
                : 0);
    }

    @Override
    public void disconnect() {
        // With no manager available, disconnect does nothing.
        ButtonManager m = AppGlobals.getAnalyticsTracker();
        if (m != null) {
            m.forgetDevice(getId());
        }
    }

    @CallSuper
    @Override
    public boolean equals(Object o) {
        return (o instanceof BluetoothLePttButton) && super.equals(o);
    }

    @Override
    public Contact clone() {
        BluetoothLePttButton clone = new BluetoothLePttButton(id, name, mode, handleInBackground);
        copyTo(clone);
        return clone;
    }

    @Override
    public boolean compareNameAsId() {
        return false;
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isAvailableNow() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean supportsContacts() {
        return true;
    }

    @Override
    public String getSortKey() {
        return name;
    }
}
