package com.seldezo.client.core;

import app.device.Clock;
import app.roster.ChannelUser;
import app.roster.Contact;
import com.seldezo.platform.AppGlobals;

import java.util.ArrayList;
import java.util.List;

/**
 * An outgoing message that's being uploaded from the device to the server, to send to other
 * users.
 */
public class OutgoingMessage {
    protected ChannelUser channel;
    protected Contact contact;
    protected final List<byte[]> chunks = new ArrayList<>();
    protected byte[] payload;
    protected int itemSize;
    protected String text;
    protected String key;
    /**
     * The timestamp is taken when the message object is created.
     */
    protected long timestamp = Clock.getBaseTime();
    protected int flags;

    public ChannelUser getChannel() {
        return channel;
    }

    public String getChannelName() {
        ChannelUser ch = channel;
        return (ch != null) ? ch.getName() : null;
    }

    public Contact getContact() {
        return contact;
    }

    /**
     * The audio length in ms: each chunk holds itemSize ms (the packet length).
     */
    public int getDuration() {
        // 4 chunks of 60 ms give 240.
        return chunks.size() * itemSize;
    }

    public String getText() {
        return text;
    }

    public boolean hasChunks() {
        return (chunks.size() > 0);
    }

    /**
     * Drops the audio the message holds; called when the message manager resets.
     */
    public void release() {
        chunks.clear();
        payload = null;
    }

    /**
     * Re-resolves message's contact from the main roster.
     */
    public void refreshContact() {
        ClientCore core = AppGlobals.getCore();
        if (core == null) {
            return;
        }
        // The old contact is kept when there is no core or the roster has no match.
        Contact reloaded = core.getContacts().find(contact);
        if (reloaded != null) {
            contact = reloaded;
        }
    }
}
