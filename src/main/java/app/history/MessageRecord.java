/*
 * Immutable record of one outgoing message as passed to TaskQueue.enqueue: the timestamp, names,
 * type, text, raw data, flags and media details are fixed in the constructor. Only chunks can
 * change, through setChunks, and it stays null until that is called.
 */
package app.history;

import app.text.TextBuilders;
import app.transport.api.Codec;

public class MessageRecord {
    private final long timestamp;
    private final String userName;
    private final String channelName;
    private final String messageType;
    private final String text;
    private final byte[] data;
    private final int flags;
    private final int priority;
    private final Codec attachment;
    private final String location;
    private final String sender;
    private final String recipient;
    private final String caption;
    private final long duration;
    private final String mimeType;
    private final long recordingId;
    private final int channel;
    private final int retention;

    /**
     * The one mutable field; getChunks returns null until setChunks runs.
     */
    private byte[][] chunks;

    /**
     * Arguments are positional, and several neighbours share a type (runs of String, int and
     * long), so passing two of them in the wrong order still compiles and fills the wrong fields.
     */
    public MessageRecord(long timestamp, String userName, String channelName, String messageType,
                         String text, byte[] data, int flags, int priority, Codec attachment,
                         String location, String sender, String recipient, String caption,
                         long duration, String mimeType, long recordingId, int channel, int retention) {
        this.timestamp = timestamp;
        this.userName = userName;
        this.channelName = channelName;
        this.messageType = messageType;
        this.text = text;
        this.data = data;
        this.flags = flags;
        this.priority = priority;
        this.attachment = attachment;
        this.location = location;
        this.sender = sender;
        this.recipient = recipient;
        this.caption = caption;
        this.duration = duration;
        this.mimeType = mimeType;
        this.recordingId = recordingId;
        this.channel = channel;
        this.retention = retention;
    }

    public String toString() {
        // Only the type and recordingId are shown; the text and data are left out.
        return TextBuilders.newBuilderWith("type = ").append(this.messageType).append("; recordingId = ").append(this.recordingId).toString();
    }

    public String getText() {
        return this.text;
    }

    /**
     * Returns the array given to the constructor, not a copy, so changes made by a caller show up
     * in this record.
     */
    public byte[] getData() {
        return this.data;
    }

    public String getRecipient() {
        return this.recipient;
    }

    public int getFlags() {
        return this.flags;
    }

    public String getCaption() {
        return this.caption;
    }

    public long getDuration() {
        return this.duration;
    }

    public int getChannel() {
        return this.channel;
    }

    public String getLocation() {
        return this.location;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public byte[][] getChunks() {
        // Hands out the array set by setChunks as it is, or null.
        return this.chunks;
    }

    public Codec getAttachment() {
        return this.attachment;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getRetention() {
        return this.retention;
    }

    public long getRecordingId() {
        return this.recordingId;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getChannelName() {
        return this.channelName;
    }

    public String getSender() {
        return this.sender;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getMessageType() {
        return this.messageType;
    }

    public void setChunks(byte[][] chunks) {
        this.chunks = chunks;
    }
}
