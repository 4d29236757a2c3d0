/*
 * Event of code 134 carrying a channel name and an enable flag, both fixed at construction and
 * exposed through getters.
 */
package com.seldezo.client.core.packet;

import app.events.Event;

public class ChannelAccess extends Event {

    public ChannelAccess(String channel, boolean enable) {
        super(134);
        this.channel = channel;
        this.enable = enable;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isEnabled() {
        return enable;
    }

    private String channel;
    private boolean enable;
}
