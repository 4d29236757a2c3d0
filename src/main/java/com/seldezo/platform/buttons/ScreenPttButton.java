/*
 * On-screen PTT button kept as a Contact with the Screen source type. It is disabled, never
 * available now but isAvailable, does not support contacts and compares by name. Its sort key is a
 * localized screen label once the application instance exists, and the raw name before that. It
 * keeps Contact's equals unchanged.
 */
package com.seldezo.platform.buttons;

import com.seldezo.client.core.Contact;
import com.seldezo.pttbuttons.ButtonSourceType;
import com.seldezo.platform.AppGlobals;
import com.seldezo.ui.SeldezoBaseApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents Screen PTT button.
 */
public class ScreenPttButton extends Contact {
    public ScreenPttButton(String id, String name, Mode mode, boolean handleInBackground) {
        super(id, name, mode, ButtonSourceType.Screen, handleInBackground);
    }

    /**
     * Returns null for null input, or when id, name, mode or handleInBackground is missing or
     * mistyped.
     */
    public static ScreenPttButton fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            ScreenPttButton b = new ScreenPttButton(json.getString("id"), json.getString("name"),
                    Mode.fromValue(json.getInt("mode")), json.getBoolean("handleInBackground"));
            b.readButtonContacts(json);
            return b;
        } catch (JSONException ignore) {
        }
        return null;
    }

    @Override
    public Contact clone() {
        ScreenPttButton clone = new ScreenPttButton(id, name, mode, handleInBackground);
        copyTo(clone);
        return clone;
    }

    @Override
    public boolean compareNameAsId() {
        return true;
    }

    @Override
    protected boolean isEnabled() {
        return false;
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
        // Before the application instance exists the raw name is returned, so the string lookup
        // below runs only once the application is up.
        if (app == null) {
            return name;
        }

        name = AppGlobals.getNetworkFactory().getString("advanced_ptt_button_screen");
        return name;
    }
}
