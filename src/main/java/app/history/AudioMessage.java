/*
 * Audio history item whose fields can be reached two ways: through named getters and setters, and
 * through the numbered aspect accessors getFlag/setFlagFor, getPositionFor/setPositionFor and
 * getTextFor/setTextFor, which map to the same private fields, so a write made through one route
 * is read back by the other. The ChatHistoryItem constructor calls the public constructor, which
 * swaps a zero timestamp for the current time, and that one calls the private constructor, which
 * sets the base fields. The state checks build on each other: isValid feeds isComplete, which
 * feeds isRetryable.
 */
package app.history;

import com.seldezo.client.core.Analytics;
import com.seldezo.platform.ImageUtils;

import app.device.Clock;
import app.roster.ChannelUser;
import app.roster.ChannelWithSettings;
import chat.messages.ChatHistoryItem;
import contact.Contact;

public class AudioMessage extends MessageItem {
    private String summary;
    private String title;
    private String remoteUrl;
    private long fileSize;
    private ChannelUser contact;
    private String remoteName;
    /**
     * Read and written as flag aspect 2 and by the retry-count accessors; isRetryable returns
     * false once it holds Integer.MAX_VALUE.
     */
    private int errorCount;
    /**
     * Flag aspect 0; isComplete and isLoading both require it to be 0, and setTimeFor overwrites
     * it.
     */
    private int status;
    private int sampleRate;
    private int bitrate;
    private int priority;
    private int format;
    private int channelType;
    private long serverId;
    /**
     * Creation time, position aspect 0; isValid returns false while it is 0.
     */
    private long timestamp4;
    /**
     * Drives isReady, getMaxSize, isRecent, isRetryable, isLoading and the title check in isValid.
     */
    private boolean outgoing;

    /**
     * Leaves timestamp4 at 0, so isValid stays false until setPositionFor(0, ...) or setTimeFor
     * sets a time.
     */
    public AudioMessage(boolean flag) {
        this.channelType = 0;
        this.outgoing = flag;
    }

    public int getBitrate() {
        return this.bitrate;
    }

    public int getChannelType() {
        return this.channelType;
    }

    public void setChannelType(int type) {
        this.channelType = type;
    }

    public int getRetryCount() {
        return this.errorCount;
    }

    public int getKind() {
        return this.format;
    }

    public String getAuthor() {
        return this.title;
    }

    public String getRemoteUrl() {
        return this.remoteUrl;
    }

    public long getRemoteId() {
        return this.serverId;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    // True for outgoing messages with a remote URL sent within the last two hours.
    public boolean isRecent() {
        // Uses the inherited time field, not timestamp4. Example: with time 1,000,000, the item
        // counts as recent while the base time is below 8,200,000.
        return !ImageUtils.isEmpty(this.remoteUrl) && this.outgoing && this.time + 7200000 > Clock.getBaseTime();
    }

    public String getSummary() {
        return this.summary;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Stores into bitrate, which getBitrate and flag aspect 4 read.
     */
    public void setWidth(int value) {
        this.bitrate = value;
    }

    /**
     * Stores into priority, which getPriority and flag aspect 6 read.
     */
    public void setHeight(int value) {
        this.priority = value;
    }

    public void setKind(int value) {
        this.format = value;
    }

    /**
     * Stores into sampleRate, which getSampleRate and flag aspect 5 read.
     */
    public void setSize(int value) {
        this.sampleRate = value;
    }

    public void setFileSize(long size) {
        this.fileSize = size;
    }

    /**
     * Writes remoteUrl (text aspect 4); getLabel reads remoteName, which updateRemote and text
     * aspect 6 set.
     */
    public void setLabel(String value) {
        this.remoteUrl = value;
    }

    public int getPriority() {
        return this.priority;
    }

    /**
     * Writes summary, which getSummary reads; the title field is reached through setAuthor,
     * getAuthor and text aspect 1.
     */
    public void setTitle(String value) {
        this.summary = value;
    }

    public void setAuthor(String value) {
        this.title = value;
    }

    /**
     * Keeps the id and a key built from the contact and id together, so position aspect 2 and text
     * aspect 6 stay in step.
     */
    public void updateRemote(Contact contact, long id) {
        this.serverId = id;
        this.remoteName = buildKey(contact, id);
    }

    public void setRetryCount(int value) {
        this.errorCount = value;
    }

    public String getLabel() {
        return this.remoteName;
    }

    public int getType() {
        return 4096;
    }

    public boolean isReady() {
        return this.outgoing;
    }

    public ChannelUser getPresence() {
        return this.contact;
    }

    public void setSource(ChannelUser object) {
        this.contact = object;
    }

    public ChannelUser getFile() {
        return this.contact;
    }

    public int getCategory() {
        return 1;
    }

    public boolean isRetryable() {
        // Example: an incoming item that is not pending, has errorCount 1, status 0 and passes
        // isValid can be retried; the same item with outgoing set cannot.
        return !this.outgoing && !this.isPending() && this.errorCount != 2147483647 && this.isComplete();
    }

    /**
     * Aspects 3 and 8 are left out of this set.
     */
    public boolean isVoice(int aspect) {
        return aspect == 0 || aspect == 1 || aspect == 2 || aspect == 4 || aspect == 5 || aspect == 6 || aspect == 7;
    }

    public boolean isAudio(int aspect) {
        return super.isAudio(aspect) || (aspect == 0) || (aspect == 2) || (aspect == 3) || (aspect == 4);
    }

    /**
     * Returns 8 for outgoing items and 32 for incoming ones.
     */
    public int getMaxSize() {
        return this.outgoing ? 8 : 32;
    }

    /**
     * Aspects 1, 4 and 6 turn a null field into an empty string; any other aspect returns the
     * inherited text field as it is, null included.
     */
    public String getTextFor(int aspect) {
        switch(aspect) {
            case 1:
                return this.title != null ? this.title : "";
            case 4:
                return this.remoteUrl != null ? this.remoteUrl : "";
            case 6:
                return this.remoteName != null ? this.remoteName : "";
            default:
                return this.text;
        }
    }

    public boolean isTextKind(int aspect) {
        return aspect == 1 || aspect == 4 || aspect == 6 || super.isTextKind(aspect);
    }

    public long getCreationTime() {
        return this.timestamp4;
    }

    /**
     * Aspect 4 returns the inherited timestamp field, while aspect 0 returns this class's
     * timestamp4; unknown aspects return 0.
     */
    public long getPositionFor(int aspect) {
        switch(aspect) {
            case 0:
                return this.timestamp4;
            case 2:
                return this.serverId;
            case 3:
                return this.fileSize;
            case 4:
                return this.timestamp;
            default:
                return 0L;
        }
    }

    /**
     * Any aspect without a case, aspect 1 and aspect 3 included, returns 0; setFlagFor below
     * writes the same fields for the same aspects.
     */
    public int getFlag(int aspect) {
        switch(aspect) {
            case 0:
                return this.status;
            case 2:
                return this.errorCount;
            case 4:
                return this.bitrate;
            case 5:
                return this.sampleRate;
            case 6:
                return this.priority;
            case 7:
                return this.format;
            case 8:
                return this.channelType;
            default:
                return 0;
        }
    }

    public void setFlagFor(int aspect, int value) {
        switch(aspect) {
            case 0:
                this.status = value;
                break;
            case 2:
                this.errorCount = value;
                break;
            case 4:
                this.bitrate = value;
                break;
            case 5:
                this.sampleRate = value;
                break;
            case 6:
                this.priority = value;
                break;
            case 7:
                this.format = value;
                break;
            case 8:
                this.channelType = value;
        }

    }

    /**
     * Writing aspect 0 sets the creation time that isValid checks; aspects without a case are
     * ignored.
     */
    public void setPositionFor(int aspect,long timestamp) {
        switch(aspect) {
            case 0:
                this.timestamp4 = timestamp;
                break;
            case 2:
                this.serverId = timestamp;
                break;
            case 3:
                this.fileSize = timestamp;
                break;
            case 4:
                this.timestamp = timestamp;
        }

    }

    /**
     * The first argument is stored as the status, not used to pick an aspect; the second becomes
     * timestamp4.
     */
    public void setTimeFor(int aspect, long timestamp) {
        this.status = aspect;
        this.timestamp4 = timestamp;
    }

    /**
     * Aspects without a case here go to the base class, while getTextFor's default case reads the
     * inherited text field directly.
     */
    public void setTextFor(int aspect, String value) {
        switch(aspect) {
            case 1:
                this.title = value;
                break;
            case 4:
                this.remoteUrl = value;
                break;
            case 6:
                this.remoteName = value;
                break;
            default:
                super.setTextFor(aspect, value);
        }

    }

    /**
     * Example: an outgoing, non-remote item with timestamp4 set but a null title fails; the same
     * item incoming passes. Remote items never pass.
     */
    public boolean isValid() {
        return !this.remote && this.timestamp4 != 0 && (!this.outgoing || !ImageUtils.isEmpty(this.title));
    }

    public boolean isComplete() {
        return this.status == 0 && this.isValid();
    }

    /**
     * True for an incoming item whose status is 0, whatever isValid says.
     */
    public boolean isLoading() {
        return !this.outgoing && this.status == 0;
    }

    public AudioMessage(boolean outgoing, ChatHistoryItem item) {
        // item.getContact() must be non-null. An author that is not a ChannelUser throws
        // ClassCastException.
        this(outgoing, item.getContact().getName(), item.getContact() instanceof ChannelWithSettings,
                item.getTitle(), item.getMessageId(), (ChannelUser) item.getAuthorInfo());
        // The chained constructors already set timestamp4 and the base time from
        // item.getMessageId(); the lines below overwrite the text, position, title, URL, format,
        // remote id, size and the inherited timestamp from the item.
        this.text = item.getText();
        this.position = item.getStartMs();
        this.title = item.getSubject();
        this.remoteUrl = item.getAlias();
        this.format = item.getCount();
        this.updateRemote(item.getContact(), item.getId());
        this.fileSize = item.getUpdatedAt();
        this.timestamp = item.getCreatedAt();
    }

    public AudioMessage(boolean outgoing, String authorName, boolean isChannel, String mimeKind,
                        long timestamp, ChannelUser contact) {
        // A zero timestamp is replaced with the current time.
        this(timestamp == 0L ? Clock.getBaseTime() : timestamp, outgoing, authorName, isChannel, mimeKind, contact);
    }

    /**
     * The one timestamp is used both as the base time and as timestamp4, and isChannel becomes
     * remote, so items from a ChannelWithSettings contact fail isValid.
     */
    private AudioMessage(long timestamp, boolean outgoing, String authorName, boolean isChannel, String mimeKind,
                         ChannelUser contact) {
        super(timestamp, true, HistoryManager.createId());
        this.channelType = 0;
        this.outgoing = outgoing;
        this.name = authorName;
        this.remote = isChannel;
        this.summary = mimeKind;
        this.timestamp4 = timestamp;
        this.contact = contact;
    }
}
