/*
 * Hardware PTT key button, a KeyPttButton with the Hardware source type whose name holds the key
 * code. It adds two emergency flags that fromJson, writeJson, copyTo and therefore clone all
 * carry, so a new field here needs handling in all four. It is available now only when its key is
 * not the configured PTT key, as decided by matchesCurrentKey.
 */
package com.seldezo.platform.buttons;

import androidx.annotation.CallSuper;

import com.seldezo.client.core.Contact;
import com.seldezo.pttbuttons.ButtonSourceType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents hardware PTT button.
 */
public class HardwarePttButton extends KeyPttButton {
    public HardwarePttButton(String id, String name, Mode mode, boolean handleInBackground) {
        // A null name becomes "hardware", which getCode cannot parse, so such a button has code
        // -1.
        super(id, name != null ? name : "hardware", mode, ButtonSourceType.Hardware, handleInBackground);
    }

    public static HardwarePttButton fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            HardwarePttButton b = new HardwarePttButton(json.getString("id"), json.getString("name"),
                    Mode.fromValue(json.getInt("mode")), json.getBoolean("handleInBackground"));
            // Both flags are optional in the JSON and default to false, so objects without them
            // still load.
            b.emergencyOnly = json.optBoolean("emergencyOnly");
            b.isEmergency = json.optBoolean("isEmergency");
            b.readButtonContacts(json);
            return b;
        } catch (JSONException ignore) {
        }
        return null;
    }

    @CallSuper
    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        super.writeJson(json);
        try {
            json.put("emergencyOnly", emergencyOnly);
            json.put("isEmergency", isEmergency);
        } catch (JSONException ignored) {
        }
    }

    public boolean getIsEmergency() {
        return isEmergency;
    }

    public boolean getEmergencyOnly() {
        return emergencyOnly;
    }

    public void setIsEmergency(boolean isEmergency) {
        this.isEmergency = isEmergency;
    }

    public void setEmergencyOnly(boolean emergencyOnly) {
        this.emergencyOnly = emergencyOnly;
    }

    @CallSuper
    @Override
    public boolean equals(Object o) {
        return (o instanceof HardwarePttButton) && super.equals(o);
    }

    @Override
    public Contact clone() {
        // The constructor sets only the base values; copyTo below puts the emergency flags on the
        // clone.
        HardwarePttButton clone = new HardwarePttButton(id, name, mode, handleInBackground);
        copyTo(clone);
        return clone;
    }

    @Override
    public void copyTo(Contact destination) {
        super.copyTo(destination);
        // copyTo may receive any Contact; the emergency flags are copied only when the destination
        // is also a HardwarePttButton.
        if (!(destination instanceof HardwarePttButton)) {
            return;
        }
        HardwarePttButton b = (HardwarePttButton) destination;
        b.emergencyOnly = emergencyOnly;
        b.isEmergency = isEmergency;
    }

    @Override
    public boolean compareNameAsId() {
        return true;
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isAvailableNow() {
        // Inverted, so a key that matches the configured PTT key, or the headset hook while hook
        // PTT is on, is reported as not available now.
        return !matchesCurrentKey();
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean supportsContacts() {
        return true;
    }

    private boolean emergencyOnly = false;

    private boolean isEmergency = false;
}
