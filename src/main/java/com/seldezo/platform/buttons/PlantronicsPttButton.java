/*
 * Plantronics button built on AudioPttButton with the Plantronics source type: always available
 * now, never isAvailable, supports contacts and sorts by raw name. clone rebuilds from the
 * constructor values, including compareNameAsId, before copyTo.
 */
package com.seldezo.platform.buttons;

import androidx.annotation.CallSuper;

import com.seldezo.client.core.Contact;
import com.seldezo.pttbuttons.ButtonSourceType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents Plantronics button.
 */
public class PlantronicsPttButton extends AudioPttButton {
    public PlantronicsPttButton(String id, String name, Mode mode,
                                boolean handleInBackground, boolean compareNameAsId) {
        super(id, name, mode, ButtonSourceType.Plantronics, handleInBackground, compareNameAsId);
    }

    /**
     * Requires id, name, mode and handleInBackground; a missing or mistyped one is swallowed and
     * the method returns null. compareNameAsId defaults to false.
     */
    public static PlantronicsPttButton fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            PlantronicsPttButton b = new PlantronicsPttButton(json.getString("id"),
                    json.getString("name"), Mode.fromValue(json.getInt("mode")),
                    json.getBoolean("handleInBackground"), json.optBoolean("compareNameAsId"));
            b.readButtonContacts(json);
            return b;
        } catch (JSONException ignore) {
        }
        return null;
    }

    @CallSuper
    @Override
    public boolean equals(Object o) {
        // Requiring this type means a different AudioPttButton subclass with the same fields is
        // not equal to this one.
        return (o instanceof PlantronicsPttButton) && super.equals(o);
    }

    @Override
    public Contact clone() {
        PlantronicsPttButton clone = new PlantronicsPttButton(id, name, mode,
                handleInBackground, compareNameAsId());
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
