/*
 * Holder grouping a Contact, a string label and a ChannelUser; the three final fields are set once
 * in the constructor and only read through getters afterwards.
 */
package com.seldezo.platform;

import app.roster.ChannelUser;
import app.roster.Contact;

public class ConnectionInfo {

    private final String label;
    private final ChannelUser extra;
    private final Contact primary;


    public ConnectionInfo(Contact primary, String label, ChannelUser extra) {
        this.primary = primary;
        this.label = label;
        this.extra = extra;
    }

    public ChannelUser getExtra() {
        return extra;
    }

    public Contact getPrimary() {
        return primary;
    }

    public String getLabel() {
        return label;
    }


}
