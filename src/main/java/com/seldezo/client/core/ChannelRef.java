/*
 * Holds one selection made of a channel, an optional subchannel name and an optional user, plus
 * the ContentKind that set it. update replaces all of these together under the object's lock and
 * reports whether anything changed and which channel was held before. The constructor goes through
 * update, so the same rules apply there. The equality checks differ in strictness: isSameChannel
 * compares channels with isSameContact and titles case-sensitively, while update and matches
 * compare channels by reference and subchannels ignoring case.
 */
package com.seldezo.client.core;

import com.seldezo.core.ContentKind;
import com.seldezo.platform.ImageUtils;

import app.roster.ChannelUser;
import app.roster.Contact;
import app.session.StringUtils;
import contact.ContactItem;

public class ChannelRef implements ContactItem {
    private Contact channel;
    private String subchannel;
    private ChannelUser contact;
    private ContentKind source;

    public ChannelRef() {
        super();
        source = ContentKind.None;
    }

    /**
     * Identical references, including two nulls, count as the same; a single null does not.
     * Different channel objects pass if isSameContact accepts them. Titles compare
     * case-sensitively with null read as "", and users go through isSameUser.
     */
    public static boolean isSameChannel(ChannelRef lhs, ChannelRef rhs) {
        if (lhs == rhs)
            return true;
        if ((lhs == null) || (rhs == null))
            return false;
        if (lhs.channel != rhs.channel)
            if ((lhs.channel == null) || !lhs.channel.isSameContact(rhs.channel))
                return false;
        if (0 != StringUtils.compareNullSafe(lhs.getTitle(), rhs.getTitle()))
            return false;
        return ChannelUser.Companion.isSameUser(lhs.contact, rhs.contact);
    }

    @Override
    public boolean isVisible() {
        // Visible means a channel is set, even if it is disconnected. getContact hides a
        // disconnected channel by returning null.
        return channel != null;
    }

    @Override
    public ChannelUser getChannelUser() {
        return contact;
    }

    /**
     * The copy gets ContentKind.None as its source rather than this ref's source, because the
     * constructor always passes None.
     */
    public ChannelRef copy() {
        ChannelRef copy = new ChannelRef(channel, subchannel, contact);
        return copy;
    }

    public ChannelUser getContactInfo() {
        return contact;
    }

    @Override
    public Contact getContact() {
        // Returns null for a disconnected channel even though isVisible is still true for it.
        return (channel == null) || !channel.isConnected() ? null : channel;
    }

    @Override
    public String getTitle() {
        return subchannel == null ? "" : subchannel;
    }

    @Override
    public ContentKind getSource() {
        return source;
    }

    /**
     * The subchannel as set, possibly null (getTitle gives "" for null).
     */
    public String getSubchannel() {
        return subchannel;
    }

    public Contact getChannel() {
        return channel;
    }

    /**
     * Does nothing when no user is held.
     */
    public void setContactStatus(int status, boolean online) {
        if (contact != null)
            contact.updateFlags(status, online);
    }

    /**
     * When the channel reference, subchannel (ignoring case), user and source all match, this
     * returns an unchanged result with the current channel as previous. Otherwise every field is
     * overwritten and previous holds the channel from before the call. A null user clears the
     * stored one, and a user that isSameUser accepts keeps the stored object. Any other user is
     * rebuilt through createDetailed from its name, subtitle, roles, status, location and
     * description.
     */
    public synchronized ChannelRef.UpdateResult update(Contact channel, String subchannel,
            ChannelUser contact, ContentKind source)
    {
        boolean sameContact = ChannelUser.Companion.isSameUser(this.contact, contact);
        if ((this.channel == channel) && (0 == StringUtils.compareIgnoreCaseNullSafe(this.subchannel,
                subchannel)) && sameContact && (source == this.source))
            return new UpdateResult(false, this.channel);
        Contact contact2 = this.channel;
        this.channel = channel;
        this.source = source;
        this.subchannel = subchannel;
        if (contact == null)
            this.contact = null;
        else
            if (!sameContact)
                this.contact = ChannelUser.Companion.createDetailed(contact.getName(),
                        contact.getSubtitle(), contact.getRoles(), contact.getStatus(),
                        contact.getLocation(), contact.getDescription());
        return new UpdateResult(true, contact2);
    }

    public ChannelRef(Contact channel, String subchannel, ChannelUser contact) {
        super();
        // source must be set before update runs, because update compares the passed source with
        // this.source; here both are None.
        this.source = ContentKind.None;
        this.update(channel, subchannel, contact, source);
    }

    public static class UpdateResult {

        private boolean changed;
        private Contact previous;

        public UpdateResult(boolean changed, Contact previous) {
            super();
            this.changed = changed;
            this.previous = previous;
        }

        public boolean isChanged() {
            return changed;
        }

        public Contact getPrevious() {
            return previous;
        }

    }

    @Override
    public String getKey() {
        // Keyed by the user's name; a ref without a user has a null key.
        return contact != null ? contact.getName() : null;
    }

    @Override
    public boolean isSameItem(ContactItem item) {
        // The other item's getContact is null when its channel is disconnected, so such an item
        // only matches a ref that holds no channel.
        return (item != null) && matches(item.getContact(), item.getTitle(), item.getChannelUser());
    }

    @Override
    public boolean isSelected() {
        // True only for a channel of type 1 that also has a non-empty subchannel or a user.
        return (channel != null) && (channel.getType() == 1) &&
            (!ImageUtils.isEmpty(subchannel) || (contact != null));
    }

    @Override
    public boolean matches(contact.Contact channel, String subchannel, contact.ChannelUser user) {
        // Unlike isSameChannel, this uses reference equality for the channel and isSameUserObject
        // for the user.
        return (this.channel == channel) &&
            (0 == StringUtils.compareIgnoreCaseNullSafe(this.subchannel, subchannel)) &&
            ChannelUser.Companion.isSameUserObject(this.contact, user);
    }

    @Override
    public boolean hasSubchannel(String value) {
        return (0 == StringUtils.compareIgnoreCaseNullSafe(value, subchannel));
    }

    @Override
    public int getPriority() {
        // Priority is the user's roles value, or 0 when there is no user.
        return (contact != null) ? contact.getRoles() : 0;
    }

    @Override
    public String toString() {
        // Example: channel "C" with a null subchannel and user "u" prints "C / <no subchannel> /
        // u"; with neither a subchannel nor a user it prints just "C".
        if (channel == null)
            return "<empty>";
        StringBuilder result = new StringBuilder(channel.toString());
        if ((subchannel != null) || (contact != null)) {
            result.append(" / ").append(subchannel == null ? "<no subchannel>" : subchannel);
            if (contact != null)
                result.append(" / ").append(contact.getName());
        }
        return result.toString();
    }

}
