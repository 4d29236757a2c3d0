/*
 * Dellking button built on AudioPttButton with the Dellking source type: always available now,
 * never isAvailable, supports contacts, sorts by raw name. It adds no equals of its own and keeps
 * AudioPttButton's comparison.
 */
package com.seldezo.platform.buttons;

import com.seldezo.client.core.Contact;
import com.seldezo.pttbuttons.ButtonSourceType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents Dellking button.
 */
public class DellkingPttButton extends AudioPttButton {
    public DellkingPttButton(String id, String name, Mode mode,
                             boolean handleInBackground, boolean compareNameAsId) {
        super(id, name, mode, ButtonSourceType.Dellking, handleInBackground, compareNameAsId);
    }

    /**
     * Needs id, name, mode and handleInBackground; a missing or mistyped one is swallowed and
     * yields null. An absent compareNameAsId reads as false.
     */
    public static DellkingPttButton fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            DellkingPttButton b = new DellkingPttButton(json.getString("id"), json.getString("name"),
                    Mode.fromValue(json.getInt("mode")), json.getBoolean("handleInBackground"),
                    json.optBoolean("compareNameAsId"));
            b.readButtonContacts(json);
            return b;
        } catch (JSONException ignore) {
        }
        return null;
    }

    @Override
    public Contact clone() {
        // compareNameAsId is a constructor argument for this type, so clone must pass it on here.
        DellkingPttButton clone = new DellkingPttButton(id, name, mode, handleInBackground,
                compareNameAsId());
        copyTo(clone);
        return clone;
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
