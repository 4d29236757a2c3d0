package com.seldezo.client.core.packet;

import app.events.Event;
import app.chat.item.ChatItem;

public class DataMessage extends Event {

    public DataMessage(ChatItem payload, byte[] data, boolean async, String tag) {
        // Event 57 whose payload is the recipient chat item. async is stored as code 1 and read
        // back through isAlert.
        super(57, async ? 1 : 0, payload);
        this.data = data;
        this.tag = tag;
    }

    public byte[] getData() {
        return data;
    }

    public String getTag() {
        return tag;
    }

    public ChatItem getRecipient() {
        return (ChatItem)payload;
    }

    public boolean isAlert() {
        return (code == 1);
    }

    private byte[] data;
    private String tag;
}
