/*
 * Coda wheel button built on AudioPttButton with the CodaWheel source type. It is always available
 * now, never isAvailable, supports contacts and sorts by raw name. fromJson and clone both pass
 * compareNameAsId through the constructor, and clone then relies on copyTo for the remaining
 * state.
 */
package com.seldezo.platform.buttons;

import androidx.annotation.CallSuper;

import com.seldezo.client.core.Contact;
import com.seldezo.pttbuttons.ButtonSourceType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents Coda wheel button.
 */
public class CodaWheelPttButton extends AudioPttButton {
    public CodaWheelPttButton(String id, String name, Mode mode,
                              boolean handleInBackground, boolean compareNameAsId) {
        super(id, name, mode, ButtonSourceType.CodaWheel, handleInBackground, compareNameAsId);
    }

    public static CodaWheelPttButton fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            // Unlike the sibling parsers, a missing mode is not an error and defaults to the
            // HOLD_TO_TALK value. id, name and handleInBackground are still required, and a
            // missing one makes fromJson return null; an absent compareNameAsId reads as false.
            int m = json.optInt("mode", Mode.HOLD_TO_TALK.toValue());
            Mode mode = Mode.fromValue(m);
            CodaWheelPttButton b = new CodaWheelPttButton(json.getString("id"), json.getString("name"),
                    mode, json.getBoolean("handleInBackground"), json.optBoolean("compareNameAsId"));
            b.readButtonContacts(json);
            return b;
        } catch (JSONException ignore) {
        }
        return null;
    }

    @CallSuper
    @Override
    public boolean equals(Object o) {
        return (o instanceof CodaWheelPttButton) && super.equals(o);
    }

    @Override
    public Contact clone() {
        CodaWheelPttButton clone = new CodaWheelPttButton(id, name, mode, handleInBackground,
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
