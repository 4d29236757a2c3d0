/*
 * VOX button kept as a Contact with the Vox source type, plus one flag,
 * keepEnabledWhenScreenLocked. The flag travels through the constructor, fromJson, writeJson,
 * copyTo and equals, so two VOX buttons that differ only in it are unequal, and any new field
 * needs the same handling. It is enabled, isAvailable but never available now, does not support
 * contacts, and sorts by a localized label once the application exists.
 */
package com.seldezo.platform.buttons;

import androidx.annotation.CallSuper;

import com.seldezo.client.core.Contact;
import com.seldezo.pttbuttons.ButtonSourceType;
import com.seldezo.platform.AppGlobals;
import com.seldezo.ui.SeldezoBaseApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents VOX button.
 */
public class VoxPttButton extends Contact {
    public VoxPttButton(String id, String name, Mode mode,
                        boolean handleInBackground, boolean keepEnabledWhenScreenLocked) {
        super(id, name, mode, ButtonSourceType.Vox, handleInBackground);
        this.keepEnabledWhenScreenLocked = keepEnabledWhenScreenLocked;
    }

    /**
     * The flag is optional and defaults to false. id, name, mode and handleInBackground are
     * required, and a missing one makes the method return null.
     */
    public static VoxPttButton fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            VoxPttButton b = new VoxPttButton(json.getString("id"), json.getString("name"),
                    Mode.fromValue(json.getInt("mode")), json.getBoolean("handleInBackground"),
                    json.optBoolean("keepEnabledWhenScreenLocked", false));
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
            json.put("keepEnabledWhenScreenLocked", keepEnabledWhenScreenLocked);
        } catch (JSONException ignored) {
        }
    }

    /**
     * True only for HOLD_TO_TALK; any other mode gives false.
     */
    public boolean isHoldToTalk() {
        return mode == Mode.HOLD_TO_TALK;
    }

    public void setKeepEnabledWhenScreenLocked(boolean keepEnabledWhenScreenLocked) {
        this.keepEnabledWhenScreenLocked = keepEnabledWhenScreenLocked;
    }

    public boolean getKeepEnabledWhenScreenLocked() {
        return keepEnabledWhenScreenLocked;
    }

    @CallSuper
    @Override
    public boolean equals(Object o) {
        // Besides the type check and the Contact comparison, the screen-lock flag must match too.
        return (o instanceof VoxPttButton) && super.equals(o)
                && keepEnabledWhenScreenLocked == ((VoxPttButton) o).keepEnabledWhenScreenLocked;
    }

    @Override
    public Contact clone() {
        // The flag goes to the constructor and copyTo sets it again on the clone, so both paths
        // give the same value.
        VoxPttButton clone = new VoxPttButton(id, name, mode, handleInBackground
                , keepEnabledWhenScreenLocked);
        copyTo(clone);
        return clone;
    }

    @Override
    public void copyTo(Contact destination) {
        super.copyTo(destination);
        // The flag is copied only when the destination is also a VoxPttButton; other Contacts get
        // just the base copy.
        if (!(destination instanceof VoxPttButton)) {
            return;
        }
        VoxPttButton b = (VoxPttButton) destination;
        b.keepEnabledWhenScreenLocked = keepEnabledWhenScreenLocked;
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
        return false;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean supportsContacts() {
        return false;
    }

    @Override
    public String getSortKey() {
        String name = this.name;
        SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
        // Before the application instance exists the raw name is returned instead of the localized
        // label.
        if (app == null) {
            return name;
        }

        name = AppGlobals.getNetworkFactory().getString("advanced_ptt_button_vox");
        return name;
    }

    private boolean keepEnabledWhenScreenLocked;
}
