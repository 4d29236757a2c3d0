/*
 * Represents a history entry for a message record rather than for voice packets, built either from
 * raw values or from a MessageDetails record. It keeps its own fields behind the same numbered
 * slots as other items: flags at keys 0, 1, 2, 4, 5, 6 and 7, positions at 0 and 2, and texts at
 * 1, 4 and 6. isVoice, isAudio and isTextKind answer for those keys. isValid, isSelectable and
 * isPresentable build on each other to decide whether the entry can be shown, using the external
 * flag, status, timestamp2, rank and displayName.
 */
package app.history;

import app.device.Clock;
import app.roster.ChannelWithSettings;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.incoming.MessageDetails;
import com.seldezo.platform.ImageUtils;
import contact.Contact;

public class ContactItem extends MessageItem {
    /**
     * Drives isReady, isExternal, isLoading, getKindCode and the validity checks.
     */
    private boolean external;
    private int attempts;
    private String description;
    /**
     * Derived by applyInfo from the contact and its update time, and returned by getLabel and text
     * slot 6.
     */
    private String hash;
    private int level;
    private long lastSeen;
    private int priority;
    private int rank;
    private int status;
    private app.roster.ChannelUser contact;
    private String keyword;
    /**
     * Slot-0 position; a value of 0 makes the item invalid.
     */
    private long timestamp2;
    private int index;
    private String displayName;
    private int flags;
    
    /**
     * The superclass receives true for remote, which the channel argument then overwrites, and a
     * freshly created id as its channel string; timestamp2 gets the same start time the superclass
     * got.
     */
    public ContactItem(boolean external, String groupName, boolean channel, String keyword, long timestamp, int round, app.roster.ChannelUser user) {
        // A zero start time is replaced with the current base time
        super(timestamp = (timestamp == 0 ? Clock.getBaseTime() : timestamp), true, HistoryManager.createId());
        this.external = external;
        this.name = groupName;
        this.remote = channel;
        this.keyword = keyword;
        this.timestamp2 = timestamp;
        this.index = round;
        this.contact = user;
    }

    public ContactItem(boolean external, MessageDetails info) {
        // The message id is passed where the start time goes, so it also becomes timestamp2 (or
        // the base time when it is 0). The channel flag is true only for ChannelWithSettings
        // contacts, the emergency id becomes keyword and the level becomes the round index.
        this(external, info.getContact().getGroupName(), (info.getContact() instanceof ChannelWithSettings) ? true : false, info.getEmergencyId(), info.getMessageId(), info.getLevel(), (app.roster.ChannelUser) info.getAuthorInfo());
        this.text = info.getText();
        this.position = info.getStartMs();
        this.displayName = info.getSubject();
        this.description = info.getTitle();
        this.flags = info.getFlags();
        // Sets lastSeen and hash from the contact and its update time.
        applyInfo(info.getContact(), info.getUpdatedAt());
        // The record's own time replaces the start time the delegated constructor passed to the
        // superclass.
        this.timestamp = info.getCreatedAt();
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public boolean isReady() {
        return this.external;
    }

    @Override
    public int getCategory() {
        return 1;
    }
    
    /**
     * True for exactly the keys that setFlagFor and getFlag map to a field.
     */
    @Override
    public boolean isVoice(int key) {
        switch (key) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void setSource(app.roster.ChannelUser v) {
        this.contact = v;
    }

    @Override
    public void setDisplayName(String value) {
        this.displayName = value;
    }

    /**
     * Keys 0, 1, 2, 4, 5, 6 and 7 go to status, index, rank, priority, level, attempts and flags;
     * other keys are ignored.
     */
    @Override
    public void setFlagFor(int key, int value) {
        switch (key) {
            case 0:
                this.status = value;
                return;
            case 1:
                this.index = value;
                return;
            case 2:
                this.rank = value;
                return;
            case 4:
                this.priority = value;
                return;
            case 5:
                this.level = value;
                return;
            case 6:
                this.attempts = value;
                return;
            case 7:
                this.flags = value;
                return;
            default:
                return;
        }
    }

    @Override
    public long getTimestamp2() {
        return this.timestamp2;
    }

    /**
     * Only keys 0 and 2 are kept, the same two keys isAudio adds here; other keys are dropped and
     * read back as 0.
     */
    @Override
    public void setPositionFor(int key, long value) {
        switch (key) {
            case 0:
                this.timestamp2 = value;
                return;
            case 2:
                this.lastSeen = value;
                return;
            default:
                return;
        }
    }

    @Override
    public boolean isLoading() {
        // Loading means a non-external item whose status is still 0.
        return !this.external && this.status == 0;
    }

    @Override
    public boolean isSelectable() {
        return isValid() && this.status == 0;
    }

    /**
     * Presentable only when the item is not external, not pending and selectable, and its rank is
     * not Integer.MAX_VALUE; a rank of Integer.MAX_VALUE alone hides it.
     */
    @Override
    public boolean isPresentable() {
        return (this.external || isPending() || this.rank == Integer.MAX_VALUE || !isSelectable()) ? false : true;
    }

    /**
     * setLevel writes flags (slot 7), while getLevel reads level, which setSize and slot 5 write.
     */
    @Override
    public void setLevel(int value) {
        this.flags = value;
    }

    /**
     * getExtra and setHeight share attempts, which is slot 6.
     */
    @Override
    public int getExtra() {
        return this.attempts;
    }

    @Override
    public void setRank(int value) {
        this.rank = value;
    }

    /**
     * Same as setFlagFor(0, status) followed by setPositionFor(0, time).
     */
    @Override
    public void setTimeFor(int status, long time) {
        this.status = status;
        this.timestamp2 = time;
    }

    @Override
    public int getPriority() {
        return this.priority;
    }

    @Override
    public void setTextFor(int key, String value) {
        switch (key) {
            case 1:
                this.displayName = value;
                return;
            case 4:
                this.description = value;
                return;
            case 6:
                this.hash = value;
                return;
            default:
                super.setTextFor(key, value);
                return;
        }
    }

    @Override
    public void setKeyword(String value) {
        this.keyword = value;
    }

    @Override
    public void setHeight(int value) {
        this.attempts = value;
    }

    @Override
    public void setSize(int value) {
        this.level = value;
    }

    @Override
    public int getStatus() {
        return this.status;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getKeyword() {
        return this.keyword;
    }

    @Override
    public int getFlags() {
        return this.flags;
    }

    @Override
    public int getLevel() {
        return this.level;
    }

    @Override
    public app.roster.ChannelUser getFile() {
        return this.contact;
    }

    @Override
    public String getDisplayName() {
        // The contact name, as every history reader takes it; the slot-1 text stays under getTextFor(1).
        return this.name;
    }

    @Override
    public app.roster.ChannelUser getPresence() {
        return this.contact;
    }

    @Override
    public int getFlag(int key) {
        switch (key) {
            case 0:
                return this.status;
            case 1:
                return this.index;
            case 2:
                return this.rank;
            case 4:
                return this.priority;
            case 5:
                return this.level;
            case 6:
                return this.attempts;
            case 7:
                return this.flags;
            default:
                return 0;
        }
    }

    @Override
    public long getLastSeen() {
        return this.lastSeen;
    }

    @Override
    public long getPositionFor(int key) {
        switch (key) {
            case 0:
                return this.timestamp2;
            case 2:
                return this.lastSeen;
            default:
                return 0;
        }
    }

    @Override
    public String getLabel() {
        return this.hash;
    }

    /**
     * Slots 1, 4 and 6 read displayName, description and hash, and give null back as an empty
     * string; other keys go to the superclass.
     */
    @Override
    public String getTextFor(int key) {
        String result;
        switch (key) {
            case 1:
                result = this.displayName;
                if (result == null) {
                    return "";
                }
                return result;
            case 4:
                result = this.description;
                if (result == null) {
                    return "";
                }
                return result;
            case 6:
                result = this.hash;
                if (result == null) {
                    return "";
                }
                return result;
            default:
                return super.getTextFor(key);
        }
    }

    /**
     * Writes priority, which is slot 4.
     */
    @Override
    public void setWidth(int value) {
        this.priority = value;
    }

    public int getRoundIndex() {
        return this.index;
    }

    /**
     * Writes description, which getDescription and text slot 4 read; getLabel reads hash instead.
     */
    @Override
    public void setLabel(String value) {
        this.description = value;
    }

    /**
     * Recomputes hash whenever it is given a new update time; setPositionFor(2, ...) changes
     * lastSeen alone.
     */
    public void applyInfo(Contact item, long lastSeen) {
        this.lastSeen = lastSeen;
        this.hash = MessageItem.buildKey(item, lastSeen);
    }

    @Override
    public int getRank() {
        return this.rank;
    }

    /**
     * Valid only when the item is not a channel, timestamp2 is nonzero, and either the item is not
     * external or its displayName is empty per ImageUtils.isEmpty. An external item with a subject
     * set is therefore invalid.
     */
    @Override
    public boolean isValid() {
        return (this.remote || this.timestamp2 == 0 || !(!this.external || ImageUtils.isEmpty(this.displayName))) ? false : true;
    }

    @Override
    public boolean isExternal() {
        return this.external;
    }

    @Override
    public boolean isAudio(int key) {
        if (super.isAudio(key)) {
            return true;
        }
        switch (key) {
            case 0:
            case 2:
                return true;
            default:
                return false;
        }
    }

    @Override
    public int getKindCode() {
        // Returns 8 for external items and 2 otherwise.
        return this.external ? 8 : 2;
    }

    @Override
    public boolean isTextKind(int key) {
        switch (key) {
            case 1:
            case 4:
            case 6:
                return true;
            default:
                return super.isTextKind(key);
        }
    }
}
