package app.history;

import com.seldezo.client.core.Analytics;

import app.device.Clock;
import app.roster.ChannelUser;

/**
 * Alert message item.
 */
public class AlertMessage extends MessageItem {

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates an instance of this object.
     * @param flag True to make this object outgoing.
     */
    public AlertMessage(boolean flag){
        // remote is forced true, so this type always counts as remote. Contact, text and flag 3
        // keep Java defaults.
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
        return 128;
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
                // Reads only 1 or 0, so a value of 5 given to setFlagFor reads back as 1.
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
        // Aspect 3 is the only flag this type answers for. getFlag and setFlagFor ignore every
        // other index.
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
                // Any nonzero value sets the flag; only 0 clears it.
                this.hidden = (flag != 0);
                break;
        }
    }

    /**
     * Returns the alert text.
     * @return The text.
     */
    @Override
    public String getText() {
        // Returns text8, not the inherited text field. The base constructor's text argument is
        // therefore not what this returns.
        return this.text8;
    }

    /**
     * Sets the alert text.
     * @param value The text.
     */
    @Override
    public void setText(String value) {
        this.text8 = value;
    }

    /**
     * Returns the value of flag 3.
     * @return True if flag 3 is set.
     */
    public boolean isHidden2() {
        return this.hidden;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal
    private boolean outgoing;                   // Flag that is true for outgoing messages.
    private ChannelUser contact;                // Contact object.
    private String text8;                       // Alert text.
    private boolean hidden;                     // Flag 3.

    ///////////////////////////////////////////////////////////////////////////
    // Static interface
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates an instance of this object with the given fields.
     * @param outgoing Outgoing message?
     * @param name User name.
     * @param contact Presence.
     * @param text Text.
     * @param hidden Flag 3.
     */
    public AlertMessage(boolean outgoing, String name, ChannelUser contact,
                        String text, boolean hidden) {
        // Time comes from Clock at construction. The base text argument is the Analytics user
        // name, while the alert text goes to text8.
        super(Clock.getBaseTime(), true, HistoryManager.createId());
        this.outgoing = outgoing;
        this.name = name;
        // remote is true in both constructors, whatever the arguments.
        this.remote = true;
        this.contact = contact;
        this.text8 = text;
        this.hidden = hidden;
    }
}
