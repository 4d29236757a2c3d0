package app.history;

import com.seldezo.client.core.Analytics;

import app.device.Clock;
import app.roster.ChannelUser;

/**
 * Notice message item.
 */
public class NoticeMessage extends MessageItem {

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates an instance of this object.
     * @param flag True to make this object outgoing.
     */
    public NoticeMessage(boolean flag){
        super();
        this.outgoing = flag;
        this.remote = true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Interface methods

    /**
     * Returns an identifier for this type of message.
     * @return A type identifier.
     */
    @Override
    public int getType() {
        return 64;
    }

    /**
     * Tests if this message is outgoing.
     * @return True if this message is outgoing.
     */
    @Override
    public boolean isReady() {
        return this.outgoing;
    }

    /**
     * Returns the presence object for which this message was created.
     * @return A ChannelUser instance or null.
     */
    @Override
    public ChannelUser getPresence() {
        return this.contact;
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
        return this.contact;
    }

    /**
     * Returns the specified flag of this message.
     * @param aspect A flag aspect index.
     * @return 1 or 0 for aspect 3; 0 for other aspects.
     */
    @Override
    public int getFlag(int aspect) {
        switch (aspect){
            case 3:
                return (this.hidden ? 1 :0);
            default:
                return 0;
        }
    }

    /**
     * Tests the given flag aspect of this message.
     * @param aspect A flag aspect index.
     * @return True for aspect 3; false otherwise.
     */
    @Override
    public boolean isVoice(int aspect) {
        return (aspect == 3);
    }

    /**
     * Sets the specified flag of this message.
     * @param aspect A flag aspect index.
     * @param flag The flag value.
     */
    @Override
    public void setFlagFor(int aspect, int flag){
        switch (aspect){
            case 3:
                this.hidden = (flag != 0);
                break;
        }
    }

    /**
     * Returns the notice text.
     * @return The text.
     */
    @Override
    public String getText() {
        return this.text9;
    }

    /**
     * Sets the notice text.
     * @param value The text.
     */
    @Override
    public void setText(String value) {
        this.text9 = value;
    }

    /**
     * Returns the value of flag 3.
     * @return True if flag 3 is set.
     */
    public boolean isHidden3() {
        return this.hidden;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal
    private boolean outgoing;                   // Flag that is true for outgoing messages.
    private ChannelUser contact;                // Contact object.
    private String text9;                       // Notice text.
    private boolean hidden;                     // Flag 3.

    ///////////////////////////////////////////////////////////////////////////
    // Static interface
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates an instance of this object with the given fields.
     * @param join Outgoing message?
     * @param name User name.
     * @param contact Presence.
     * @param text Text.
     * @param gone Flag 3.
     */
    public NoticeMessage(boolean join, String name, ChannelUser contact,
                         String text, boolean gone) {
        super(Clock.getBaseTime(), true, HistoryManager.createId());
        this.outgoing = join;
        this.name = name;
        this.remote = true;
        this.contact = contact;
        this.text9 = text;
        this.hidden = gone;
    }
}
