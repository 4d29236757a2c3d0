package app.history;

import com.seldezo.client.core.Analytics;
import com.seldezo.platform.ImageUtils;

import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import chat.messages.VoiceMessage;
import contact.Contact;

/**
 * Video message item.
 */
public class VideoMessage extends MessageItem {
    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates an instance of this object.
     * @param join True to make this object outgoing.
     */
    public VideoMessage(boolean join) {
        // Only the direction is set. Time, contact and texts keep Java defaults, and a zero time
        // makes isValid false until setTimeFor or setPositionFor(0) gives a nonzero value.
        super();
        this.outgoing = join;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Interface methods

    /**
     * Returns an identifier for this type of message.
     * @return A type identifier.
     */
    @Override
    public int getType() {
        // Fixed type id. AlertMessage uses 128, NoticeMessage 64 and AudioMessage 4096.
        return 512;
    }

    /**
     * Tests if this message is outgoing.
     * @return True if this message is outgoing.
     */
    @Override
    public boolean isReady() {
        return outgoing;
    }

    /**
     * Returns the presence object for which this message was created.
     * @return A ChannelUser instance or null.
     */
    @Override
    public ChannelUser getPresence() {
        return contact;
    }

    /**
     * Sets the presence object for which this message was created.
     * @param object A ChannelUser instance.
     */
    @Override
    public void setSource(ChannelUser object) {
        this.contact = object;
    }

    /**
     * Returns the presence object for which this message was created.
     * @return A ChannelUser instance or null.
     */
    @Override
    public ChannelUser getFile() {
        return contact;
    }

    /**
     * Tests if this message was sent recently.
     * @return Always false.
     */
    @Override
    public boolean isRecent() {
        return false;
    }

    /**
     * Returns the category of this message.
     * @return A message category value.
     */
    @Override
    public int getCategory() {
        return 1;
    }

    /**
     * Tests the given aspect of this message.
     * @param aspect An aspect index.
     * @return True for aspects 0 and 2 or when the base class accepts the aspect.
     */
    @Override
    public boolean isAudio(int aspect) {
        // Anything the base class accepts stays accepted; aspects 0 and 2 are added on top.
        return super.isAudio(aspect) || (aspect == 0)
                || (aspect == 2);
    }

    /**
     * Tests if this message can be retried.
     * @return True if this message can be retried; false otherwise.
     */
    @Override
    public boolean isRetryable() {
        // Only incoming, non-pending, complete messages qualify. A retry count of
        // Integer.MAX_VALUE blocks retry whatever else holds. Because isComplete needs status 0,
        // any other status blocks it too.
        return (!this.outgoing && !this.isPending() && (this.retryCount != Integer.MAX_VALUE)
                && this.isComplete());
    }

    /**
     * Returns the maximum number of items.
     * @return A maximum number of cached objects.
     */
    @Override
    public int getMaxSize() {
        // Outgoing messages get half the incoming limit: 8 against 16.
        return (this.outgoing) ? 8 : 16;
    }

    /**
     * Updates remote information for this message.
     * @param sourceContact Remote contact.
     * @param messageId Remote message identifier.
     */
    public void updateRemote (Contact sourceContact, long messageId) {
        // Id and key are set together here. setPositionFor(2) and setTextFor(6) each change only
        // one of them, after which the key no longer matches the id.
        this.remoteId = messageId;
        this.remoteName = buildKey(sourceContact, messageId);
    }

    /**
     * Tests if this message has data.
     * @return True if this message has data; false otherwise.
     */
    @Override
    public boolean isValid() {
        // All must hold: not remote (not a channel message), a nonzero time, no contact attached,
        // and a non-empty author for outgoing messages. Incoming messages need no author.
        return (!this.remote && (this.timestamp3 != 0)
                && (this.contact == null)
                && (!outgoing || !ImageUtils.isEmpty(this.author)));
    }

    /**
     * Tests if the given aspect is defined.
     * @param aspect An aspect index.
     * @return True if the aspect is defined; false otherwise.
     */
    @Override
    public boolean hasKind(int aspect) {
        // Aspect 1 is reported as defined, but isVoice leaves it out, and isAudio accepts it only
        // if the base class does.
        return ((aspect == 0) ||
                (aspect == 1) ||
                (aspect == 2));
    }

    /**
     * Tests the given flag aspect of this message.
     * @param aspect An aspect index.
     * @return True for aspects 0 and 2; false otherwise.
     */
    @Override
    public boolean isVoice(int aspect) {
        return ((aspect == 0) || (aspect == 2));
    }

    /**
     * Returns the retry count.
     * @return Retry count.
     */
    @Override
    public int getRetryCount() {
        return this.retryCount;
    }

    /**
     * Sets the retry count.
     * @param value Retry count.
     */
    @Override
    public void setRetryCount(int value) {
        this.retryCount = value;
    }

    /**
     * Returns the duration.
     * @return Duration.
     */
    public double getDuration() {
        // Same field as getRatio(2) and setRatio(2).
        return this.duration;
    }

    @Override
    public void setDuration(double value) {
        this.duration = value;
    }

    public double getEndTime() {
        // Same field as getRatio(1) and setRatio(1).
        return endTime;
    }

    @Override
    public void setEndTime(double value) {
        this.endTime = value;
    }

    public double getStartTime2() {
        // Same field as getRatio(0); its setter is setStartTime.
        return startTime;
    }

    @Override
    public void setStartTime(double value) {
        this.startTime = value;
    }

    /**
     * Returns the message status.
     * @return A message status value.
     */
    @Override
    public int getStatus() {
        return this.status;
    }

    /**
     * Returns the kind of this message.
     * @return Kind.
     */
    @Override
    public int getKind() {
        return this.kind;
    }

    /**
     * Sets the kind of this message.
     * @param value Kind.
     */
    @Override
    public void setKind(int value) {
        this.kind = value;
    }

    /**
     * Returns the time of this message.
     * @return Message time.
     */
    @Override
    public long getCreationTime() {
        // Reads timestamp3, which isValid also checks. It equals the base constructor's time only
        // after the field constructor; setTimeFor and setPositionFor(0) change it alone.
        return this.timestamp3;
    }

    /**
     * Sets the status and the time of this message.
     * @param status Message status.
     * @param timestamp Message time.
     */
    @Override
    public void setTimeFor(int status, long timestamp) {
        // Status and time change together here. setFlagFor(0) and setPositionFor(0) change them
        // one at a time.
        this.status = status;
        this.timestamp3 = timestamp;
    }

    /**
     * Returns the remote identifier.
     * @return Remote message identifier.
     */
    @Override
    public long getRemoteId() {
        return this.remoteId;
    }

    /**
     * Returns the remote name.
     * @return Key built from the remote contact and identifier.
     */
    @Override
    public String getLabel() {
        return this.remoteName;
    }

    /**
     * Returns the data text.
     * @return Data text.
     */
    @Override
    public String getSummary() {
        return this.text4;
    }

    /** Whether the location has a place name (the reverse geocoded text). */
    public boolean hasTitle() {
        return !ImageUtils.isEmpty(this.text4);
    }

    public double getLatitude() {
        return this.startTime;
    }

    public double getLongitude() {
        return this.endTime;
    }

    @Override
    public double getAccuracy() {
        return this.duration;
    }

    /**
     * Returns the name of the author.
     * @return Author name.
     */
    @Override
    public String getAuthor() {
        return this.author;
    }

    /**
     * Sets the name of the author.
     * @param value Author name.
     */
    @Override
    public void setAuthor(String value) {
        this.author = value;
    }

    /**
     * Returns the name of this message.
     * @return Message name.
     */
    @Override
    public String getName() {
        return this.name2;
    }

    /**
     * Sets the name of this message.
     * @param value Message name.
     */
    @Override
    public void setName(String value) {
        this.name2 = value;
    }

    /**
     * Tests if this is an incoming message with status 0.
     * @return True if this message is incoming and its status is 0.
     */
    @Override
    public boolean isLoading() {
        // Any incoming message with status 0 counts as loading, valid or not.
        return (!outgoing && (status == 0));
    }

    /**
     * Tests if this message is valid and its status is 0.
     * @return True if this message is valid and its status is 0.
     */
    @Override
    public boolean isComplete() {
        // Status 0 plus isValid; with status 0 an incoming message is also loading.
        return ((status == 0) && isValid());
    }

    /**
     * Returns the specified value of this message.
     * @param aspect 0 for start time, 1 for end time, 2 for duration.
     * @return The value; 0 for other aspects.
     */
    @Override
    public double getRatio(int aspect) {
        // Indices match setRatio. Any other aspect reads 0.0 and is ignored by the setter, so it
        // never round-trips.
        switch (aspect){
            case 0:
                return this.startTime;
            case 1:
                return endTime;
            case 2:
                return this.duration;
        }

        return 0.0;
    }

    /**
     * Sets the specified value of this message.
     * @param aspect 0 for start time, 1 for end time, 2 for duration.
     * @param value The value.
     */
    @Override
    public void setRatio(int aspect, double value) {
        switch (aspect){
            case 0:
                this.startTime = value;
                break;
            case 1:
                this.endTime = value;
                break;
            case 2:
                this.duration = value;
                break;
        }
    }

    /**
     * Returns the specified flag of this message.
     * @param aspect 0 for status, 2 for retry count, 7 for kind.
     * @return The flag value; 0 for other aspects.
     */
    @Override
    public int getFlag(int aspect) {
        // Indices match setFlagFor. Aspect 2 is the retryCount used by isRetryable and 7 is the
        // kind. Others read 0 and writes to them are dropped.
        switch (aspect){
            case 0:
                return this.status;
            case 2:
                return this.retryCount;
            case 7:
                return this.kind;
            default:
                return 0;
        }
    }

    /**
     * Sets the specified flag of this message.
     * @param aspect 0 for status, 2 for retry count, 7 for kind.
     * @param value The flag value.
     */
    @Override
    public void setFlagFor(int aspect, int value) {
        switch (aspect){
            case 0:
                this.status = value;
                break;
            case 2:
                this.retryCount = value;
                break;
            case 7:
                this.kind = value;
                break;
        }
    }

    /**
     * Returns the specified time or identifier of this message.
     * @param aspect 0 for message time, 2 for remote identifier.
     * @return The value; 0 for other aspects.
     */
    @Override
    public long getPositionFor(int aspect) {
        // Aspect 0 is the time read by getCreationTime and isValid; 2 is the remote id. Other
        // aspects read 0 and are not stored.
        switch (aspect){
            case 0:
                return this.timestamp3;
            case 2:
                return this.remoteId;
            default:
                return 0L;
        }
    }

    /**
     * Sets the specified time or identifier of this message.
     * @param aspect 0 for message time, 2 for remote identifier.
     * @param value The value.
     */
    @Override
    public void setPositionFor(int aspect, long value) {
        switch (aspect){
            case 0:
                this.timestamp3 = value;
                break;
            case 2:
                this.remoteId = value;
                break;
        }
    }

    /**
     * Tests if the specified text aspect is handled.
     * @param aspect A text aspect index.
     * @return True if the aspect is handled; false otherwise.
     */
    @Override
    public boolean isTextKind(int aspect) {
        return ((aspect == 1) || (aspect == 5)
                || (aspect == 6)
                || (aspect == 7)
                || super.isTextKind(aspect));
    }

    /**
     * Returns the specified text aspect of this message.
     * @param aspect 1 for author, 5 for data, 6 for remote name, 7 for name.
     * @return The text; empty if it is not set.
     */
    @Override
    public String getTextFor(int aspect) {
        // Null fields come back as empty strings here. getAuthor, getSummary, getLabel and getName
        // return the same fields as stored, possibly null.
        switch (aspect){
            case 1:
                return (this.author != null) ? this.author : "";
            case 5:
                return (this.text4 != null) ? this.text4 : "";
            case 6:
                return (this.remoteName != null) ? this.remoteName : "";
            case 7:
                return (this.name2 != null) ? this.name2 : "";
            default:
                return super.getTextFor(aspect);
        }
    }

    /**
     * Sets the specified text aspect of this message.
     * @param aspect 1 for author, 5 for data, 6 for remote name, 7 for name.
     * @param value The text.
     */
    @Override
    public void setTextFor(int aspect, String value) {
        // Unlisted aspects go to the base class, as in getTextFor. A null value is stored as
        // given.
        switch (aspect){
            case 1:
                this.author = value;
                break;
            case 5:
                this.text4 = value;
                break;
            case 6:
                this.remoteName = value;
                break;
            case 7:
                this.name2 = value;
                break;
            default:
                super.setTextFor(aspect, value);
        }
    }

    /**
     * Tests if this message has a name.
     * @return True if the name is not empty.
     */
    public boolean hasName() {
        return !ImageUtils.isEmpty(this.name2);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal
    ///////////////////////////////////////////////////////////////////////////

    private boolean outgoing;                   // Is it outgoing?
    private String name2;                       // Name
    private ChannelUser contact;                // Contact
    private double startTime;                   // Start time
    private double endTime;                     // End time
    private double duration;                    // Duration
    private String text4;                       // Data text
    private String remoteName;                  // Remote name
    private int retryCount;                     // Retry count
    private int status;                         // Message status
    private int kind;                           // Kind
    private long timestamp3;                    // Message time
    private long remoteId;                      // Remote identifier
    private String author;                      // Author name

    ///////////////////////////////////////////////////////////////////////////
    // Static interface
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates an instance of this object with the given fields.
     * @param timestamp Timestamp.
     * @param text Text.
     * @param outgoing Is it outgoing?
     * @param userName User name.
     * @param isChannel Is it a channel message?
     * @param channel Channel.
     * @param startTime Start time.
     * @param finishTime End time.
     * @param data Data.
     * @param duration Duration.
     * @param uri Name.
     */
    public VideoMessage(long timestamp, String text,
                        boolean outgoing, String userName, boolean isChannel, ChannelUser channel,
                        double startTime, double finishTime, String data,
                        double duration, String uri) {
        // The base class gets the time too, but getCreationTime and isValid read timestamp3, so it
        // is set here as well.
        super(timestamp, true, text);

        this.timestamp3 = timestamp;
        this.outgoing = outgoing;
        // name is the inherited field for the user name. getName returns name2, which holds the
        // uri argument.
        this.name = userName;
        // isChannel becomes remote, and isValid rejects remote messages, so a channel message is
        // never valid.
        this.remote = isChannel;
        this.startTime = startTime;
        this.endTime = finishTime;
        this.text4 = data;
        this.duration = duration;
        this.name2 = uri;
        // A non-null contact here makes isValid false.
        this.contact = channel;
    }

    /**
     * Creates an instance of this object.
     * @param record Source record object.
     */
    public VideoMessage(VoiceMessage record) {
        // record.getContact() must be non-null. record.getAuthorInfo() must be a ChannelUser or
        // null, otherwise the cast throws ClassCastException. The message is always built as
        // outgoing, so isRetryable is false for it.
        this(record.getMessageId(), HistoryManager.createId(), true,
                record.getContact().getName(), (record.getContact() instanceof ChannelWithSettings),
                (ChannelUser) record.getAuthorInfo(), record.getPacketLoss(), record.getRatio(),
                record.getPath(), record.getLevel(), record.getCodec());
        // The inherited text holds the place (the reverse geocoded text), which the history row
        // shows.
        this.text = record.getPath();
        this.position = record.getStartMs();
        this.author = record.getSubject();
        // Runs after this(...), so remoteId and remoteName both come from the record's contact and
        // id.
        this.updateRemote(record.getContact(), record.getSize());
        this.kind = record.getPackets();
        this.finished = false;
    }

}
