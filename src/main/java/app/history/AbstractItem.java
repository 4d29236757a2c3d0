/*
 * Holds a message history item whose voice packets are first kept in memory and later written by
 * canPlay into a RingBufferFile, each behind a PacketHeader. canPlay records where the packets
 * landed as offset and how many bytes they took as span. Numbered slots give generic access to the
 * fields: setFlagFor and getFlag use keys 0, 2, 5, 6 and 8, setPositionFor and getPositionFor use
 * 0, 2 and 5, and setTextFor and getTextFor use 4, 6 and 7. isVoice, isAudio and isTextKind answer
 * whether a key belongs to these sets, and isAudio and isTextKind also defer to the superclass.
 * Named setters such as setRank, setSize and setHeight write the same fields as those slots. init
 * loads a key, packets and kind, canPlay then moves the packets out, and overlaps compares the
 * stored range with others.
 */
package app.history;

import contact.Contact;

import java.util.List;

public abstract class AbstractItem extends MessageItem {
    /**
     * Returned by getFlagValue, getDuration and getDurationSeconds, and written by the
     * constructor, init (which zeroes it), setCounters and setCount.
     */
    protected int flag;
    private int extra;
    String url;
    String prefix;
    private String label;
    /**
     * Start of this item's bytes in the ring buffer file; canPlay writes packets only while it is
     * 0, and it then takes the file's position.
     */
    protected int offset;
    /**
     * Byte count canPlay wrote from offset onward, header bytes included; together with offset it
     * forms the range overlaps tests.
     */
    protected int span;
    String summary;
    private int ttl;
    /**
     * Second header value canPlay writes before each chunk; set by init.
     */
    int kind;
    private String digest;
    int state;
    private int weight;
    private String key;
    private long stamp;
    /**
     * Slot-0 position, also written by setTimeFor together with state.
     */
    private long time2;
    /**
     * Read by isOpen, where the values 1 and 3 make the item not open.
     */
    private int mode2 = 0;

    /**
     * The mode argument is stored as prefix and len as url; timestamp, remote and channel go to
     * the superclass.
     */
    AbstractItem(long timestamp, boolean remote, String channel, String key, int offset, int span, int flag, String mode, String len) {
        super(timestamp, remote, channel);
        this.key = key;
        this.offset = offset;
        this.span = span;
        this.flag = flag;
        this.prefix = mode;
        this.url = len;
    }

    AbstractItem() {
    }

    /**
     * In this class the payload and chunk store keeps nothing: getPayload and getChunks return
     * null and the setters drop their value, so with these defaults canPlay finds no chunks and
     * returns true without writing.
     */
    protected byte[] getPayload() {
        return null;
    }

    protected void setPayload(byte[] value) {
    }

    protected List<byte[]> getChunks() {
        return null;
    }

    protected void setChunks(List<byte[]> values) {
    }

    @Override
    public int getType() {
        return 1;
    }

    /**
     * True for exactly the keys that setFlagFor and getFlag map to a field here.
     */
    @Override
    public boolean isVoice(int key) {
        switch (key) {
            case 5:
            case 6:
            case 0:
            case 2:
            case 8:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isAudio(int key) {
        // Keys 0 and 2 are the time2 and stamp positions; any other key, 5 included, depends on
        // the superclass.
        if (key == 0 || key == 2 || super.isAudio(key)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isTextKind(int key) {
        // 4, 6 and 7 are the keys that getTextFor and setTextFor handle in this class.
        if (key == 4 || key == 6 || key == 7 || super.isTextKind(key)) {
            return true;
        }
        return false;
    }

    /**
     * mode2 is written by setMode2 and by setFlagFor with key 8.
     */
    public boolean isOpen() {
        // Closed while pending (a message still being received: isComplete, its flag) or when mode2 is 1 or 3.
        if (isComplete() || this.mode2 == 1 || this.mode2 == 3) {
            return false;
        }
        return true;
    }

    /**
     * Writes the held packets to pbs and reports whether the item's audio is in the file. It
     * returns true at once when there is no file, the item is complete, an offset is already set,
     * or no chunks are held.
     */
    @Override
    public boolean canPlay(RingBufferFile pbs, ImageDiskCache drm) {
        if (pbs == null) {
            return true;
        }
        if (isComplete()) {
            return true;
        }
        List<byte[]> parts = getChunks();
        byte[] data = getPayload();
        if (this.offset != 0 || parts == null || parts.size() <= 0) {
            return true;
        }
        // The packets are dropped from the item before writing; the local data and parts
        // references still feed the writes, and a later call sees no chunks and returns early.
        setChunks(null);
        setPayload(null);
        this.span = 0;
        // The file's current position becomes this item's start; if it is 0 nothing is written,
        // but the packets are already gone and the method returns false.
        this.offset = pbs.getPosition();
        if (this.offset != 0) {
            PacketHeader header = new PacketHeader();
            // The first header carries the payload length (0 for a null payload) and 0 as its
            // second value; each chunk header carries its length and kind.
            header.setShorts(data == null ? 0 : data.length, 0);
            // span sums what each call returns: for a 100-byte payload and chunks of 20 and 30
            // bytes it is 3h + 150, where h is what writeTo returns per header.
            this.span += header.writeTo(pbs);
            this.span += pbs.write(data);
            // Null chunks are skipped, and no header is written for them.
            for (int i = 0; i < parts.size(); i++) {
                byte[] part = parts.get(i);
                if (part != null) {
                    header.setShorts(part.length, this.kind);
                    this.span += header.writeTo(pbs);
                    this.span += pbs.write(part);
                }
            }
        }
        // The file is flushed even when nothing was written.
        pbs.flush();
        // Returns false when there was no start position or no byte was counted.
        if (this.offset == 0 || this.span == 0) {
            return false;
        }
        return true;
    }

    @Override
    public String getPrefix() {
        return this.prefix;
    }

    /** The prefix is the part of the channel the message is sent to. */
    @Override
    public String getSubchannel() {
        return this.prefix;
    }

    @Override
    public void setSubchannel(String value) {
        this.prefix = value;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    /** The history store's codec column: a voice item's codec name is its key. */
    @Override
    public String getDraft() {
        return this.key;
    }

    @Override
    public void setDraft(String value) {
        this.key = value;
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public String getCaption() {
        return this.label;
    }

    @Override
    public int getFlagValue() {
        return this.flag;
    }

    @Override
    public int getStatus() {
        return this.state;
    }

    @Override
    public String getDescription() {
        return this.summary;
    }

    @Override
    public String getLabel() {
        return this.digest;
    }

    /**
     * Slots 4, 6 and 7 read summary, digest and label, and give an empty string instead of null;
     * other keys go to the superclass.
     */
    @Override
    public String getTextFor(int key) {
        String result;
        switch (key) {
            case 4:
                result = this.summary;
                if (result == null) {
                    return "";
                }
                return result;
            case 6:
                result = this.digest;
                if (result == null) {
                    return "";
                }
                return result;
            case 7:
                result = this.label;
                if (result == null) {
                    return "";
                }
                return result;
            default:
                return super.getTextFor(key);
        }
    }

    @Override
    public int getMode2() {
        return this.mode2;
    }

    /**
     * Loads a new packet set: it resets flag to 0 and stores the key and the header kind. offset
     * and span are left as they were, so canPlay writes only if offset is still 0.
     */
    void init(String key, byte[] data, List<byte[]> parts, int kind) {
        this.flag = 0;
        this.key = key;
        setPayload(data);
        setChunks(parts);
        this.kind = kind;
    }

    @Override
    public void setCaption(String value) {
        this.label = value;
    }

    @Override
    public void setPrefix(String value) {
        this.prefix = value;
    }

    @Override
    public void setKey(String value) {
        this.key = value;
    }

    /**
     * Sets the stored range and flag at once; count goes to flag, the value getDuration reports.
     */
    public void setCounters(int span, int offset, int count) {
        this.span = span;
        this.offset = offset;
        this.flag = count;
    }

    @Override
    public void setCount(int value) {
        this.flag = value;
    }

    @Override
    public void setUrl(String value) {
        this.url = value;
    }

    /**
     * digest is derived from the contact and lastSeen through buildKey and is read back by
     * getLabel and text slot 6, while stamp keeps lastSeen for getLastSeen. A later
     * setPositionFor(2, ...) changes stamp but not digest.
     */
    public void setState(Contact user, long lastSeen) {
        this.stamp = lastSeen;
        this.digest = MessageItem.buildKey(user, lastSeen);
    }

    /**
     * Keys 0, 2, 5, 6 and 8 map to state, weight, ttl, extra and mode2, mirroring getFlag; other
     * keys are ignored.
     */
    @Override
    public void setFlagFor(int key, int value) {
        switch (key) {
            case 0:
                this.state = value;
                return;
            case 2:
                this.weight = value;
                return;
            case 5:
                this.ttl = value;
                return;
            case 6:
                this.extra = value;
                return;
            case 8:
                this.mode2 = value;
                return;
            default:
                return;
        }
    }

    @Override
    public int getFlag(int key) {
        // Unknown keys read as 0, the same as an unset field.
        switch (key) {
            case 0:
                return this.state;
            case 2:
                return this.weight;
            case 8:
                return this.mode2;
            case 5:
                return this.ttl;
            case 6:
                return this.extra;
            default:
                return 0;
        }
    }

    @Override
    public long getTime2() {
        return this.time2;
    }

    /**
     * Key 0 writes time2, key 2 writes stamp (not digest) and key 5 writes the inherited position;
     * other keys are ignored, and getPositionFor returns 0 for them.
     */
    @Override
    public void setPositionFor(int key, long value) {
        switch (key) {
            case 0:
                this.time2 = value;
                return;
            case 2:
                this.stamp = value;
                return;
            case 5:
                this.position = value;
                return;
            default:
                return;
        }
    }

    @Override
    public long getPositionFor(int key) {
        switch (key) {
            case 0:
                return this.time2;
            case 2:
                return this.stamp;
            case 5:
                return this.position;
            default:
                return 0;
        }
    }

    /**
     * Writes summary, the field that getDescription and text slot 4 read; getLabel reads digest
     * instead, so a value set here is not what getLabel returns.
     */
    @Override
    public void setLabel(String value) {
        this.summary = value;
    }

    @Override
    public void setTextFor(int key, String value) {
        switch (key) {
            case 4:
                this.summary = value;
                return;
            case 6:
                this.digest = value;
                return;
            case 7:
                this.label = value;
                return;
            default:
                super.setTextFor(key, value);
                return;
        }
    }

    @Override
    public void setHeight(int value) {
        this.extra = value;
    }

    @Override
    public void setMode2(int value) {
        this.mode2 = value;
    }

    /**
     * The key argument is stored as state, so setTimeFor(k, t) equals setFlagFor(0, k) followed by
     * setPositionFor(0, t).
     */
    @Override
    public void setTimeFor(int key, long value) {
        this.state = key;
        this.time2 = value;
    }

    @Override
    public void setRank(int value) {
        this.weight = value;
    }

    @Override
    public void setSize(int value) {
        this.ttl = value;
    }

    /**
     * setCode writes span and setOffset writes offset, the range that canPlay fills and overlaps
     * reads.
     */
    @Override
    public void setCode(int value) {
        this.span = value;
    }

    @Override
    public void setOffset(int value) {
        this.offset = value;
    }

    /**
     * After this call, overlaps still reports true for any queried range that contains 0, because
     * the start point stays inside it.
     */
    @Override
    public void clearRange() {
        this.span = 0;
        this.offset = 0;
    }

    @Override
    public int getSpan() {
        return this.span;
    }

    /** Whether the peer is a channel. */
    public boolean isChannel() {
        return this.remote;
    }

    /** The user or channel the message came from or went to. */
    public String getPeerName() {
        return this.name;
    }

    /** Whether the message belongs to an emergency (text 7, the emergency id, is set). */
    public boolean hasEmergency() {
        return this.label != null && this.label.length() > 0;
    }

    /** Drops the packets still held in memory (after they were written or given up). */
    public void flushPending() {
        setChunks(null);
        setPayload(null);
    }

    /** The voice length in milliseconds, kept in flag (init adds each packet's duration). */
    public int getDuration() {
        return this.flag;
    }

    @Override
    public int getDurationSeconds() {
        // Rounds milliseconds to the nearest second, with halves going up: 1499 gives 1 and 1500
        // gives 2.
        return (this.flag + 500) / 1000;
    }

    /** Receiving while the packets are still held in memory and the message isn't complete. */
    @Override
    public boolean isReceiving() {
        return getChunks() != null && !isComplete();
    }

    @Override
    public int getOffset() {
        return this.offset;
    }

    /**
     * Treats both ranges as inclusive, [offset, offset+span-1] and [offset, offset+count-1], and
     * reports true when any end of one lies inside the other. With offset 10 and span 5, a query
     * at 14 with count 3 overlaps and a query at 15 does not.
     */
    @Override
    public boolean overlaps(int offset, int count) {
        boolean z = true;
        // An empty or negative query never overlaps.
        if (count < 1) {
            return false;
        }
        int A = this.offset;
        int B = (this.offset + this.span) - 1;
        int C = offset;
        int D = (offset + count) - 1;
        if ((A < C || A > D) && ((B < C || B > D) && ((C < A || C > B) && (D < A || D > B)))) {
            z = false;
        }
        return z;
    }

    @Override
    public int getLevel() {
        return this.ttl;
    }

    @Override
    public int getRank() {
        return this.weight;
    }

    @Override
    public int getExtra() {
        return this.extra;
    }

    @Override
    public long getLastSeen() {
        return this.stamp;
    }
}
