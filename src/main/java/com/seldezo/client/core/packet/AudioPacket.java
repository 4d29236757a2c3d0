package com.seldezo.client.core.packet;

import app.events.Event;
import app.history.ImageMessage;

public class AudioPacket extends Event {

    public AudioPacket(ImageMessage payload, byte[] data, boolean async, String tag) {
        // Event 44 whose payload is the ImageMessage returned by getSender. async is stored as
        // code 1 and read back through isEncoded.
        super(44, async ? 1 : 0, payload);
        this.audio = data;
        this.tag = tag;
    }

    public byte[] getAudio() {
        return audio;
    }

    public String getTag() {
        return tag;
    }

    public ImageMessage getSender() {
        return (ImageMessage)payload;
    }

    public boolean isEncoded() {
        return (code == 1);
    }

    private byte[] audio;
    private String tag;
}
