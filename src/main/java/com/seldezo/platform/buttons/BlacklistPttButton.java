/*
 * Models a blacklist entry as a Contact with the Blacklist source type. It reports itself disabled
 * and never isAvailable, yet always available now, compares by name, supports contacts and sorts
 * by its raw name. clone rebuilds from the four constructor values and lets copyTo carry over the
 * rest.
 */
package com.seldezo.platform.buttons;

import androidx.annotation.CallSuper;

import com.seldezo.client.core.Contact;
import com.seldezo.pttbuttons.ButtonSourceType;

/**
 * A button that marks a device as blacklisted.
 */
public class BlacklistPttButton extends Contact {
    public BlacklistPttButton(String id, String name, Mode mode, boolean handleInBackground) {
        super(id, name, mode, ButtonSourceType.Blacklist, handleInBackground);
    }

    @CallSuper
    @Override
    public boolean equals(Object o) {
        // The argument must be a BlacklistPttButton before the Contact comparison runs, so a
        // contact of another button type with the same fields is not equal.
        return (o instanceof BlacklistPttButton) && super.equals(o);
    }

    @Override
    public Contact clone() {
        BlacklistPttButton clone = new BlacklistPttButton(id, name, mode, handleInBackground);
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
