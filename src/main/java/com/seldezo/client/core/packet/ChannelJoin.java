/*
 * Event of code 133 for a channel. The statusID argument is stored as mode and read back by
 * getMode, and ext is stored as flag and read back by isFlag.
 */
package com.seldezo.client.core.packet;

import app.events.Event;

public class ChannelJoin extends Event {

    public ChannelJoin(String channel, int statusID, boolean ext) {
        super(133);
        this.channel = channel;
        this.mode = statusID;
        this.flag = ext;
    }

    public String getChannel() {
        return channel;
    }

    public int getMode() {
        return mode;
    }

    public boolean isFlag() {
        return flag;
    }

    private String channel;
    private int mode;
    private boolean flag;
}
