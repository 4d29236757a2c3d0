/*
 * Event of code 132 with a channel name and an enable flag, shaped like ChannelAccess but with its
 * own event code.
 */
package com.seldezo.client.core.packet;

import app.events.Event;

public class ChannelLeave extends Event {
    public ChannelLeave(String channel, boolean enable) {
        super(132);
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
