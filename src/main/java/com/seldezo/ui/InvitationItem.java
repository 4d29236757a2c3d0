/*
 * Presents a pending contact request or channel invite as a list row of view type 4. setEntry
 * builds a non-persistent placeholder User or ChannelWithSettings from the packet and hands it to
 * the inherited setContact. The overrides then replace the normal contact rendering with add-user
 * or add-channel icons, grey awaiting or offline badges, and info text built from the packet. With
 * no entry the row acts as a heading whose title names the kind of list. Rows sort newest first by
 * negated timestamp, and a registered listener is told whenever the row's visibility changes.
 */
package com.seldezo.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.packet.ContactRequest;
import com.seldezo.client.core.packet.QueuedPacket;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.App;
import com.seldezo.platform.ImageUtils;
import com.seldezo.ui.viewevents.ViewVisibilityListener;

import app.device.Clock;
import app.roster.ChannelWithSettings;
import app.roster.ChannelInvite;
import app.roster.Contact;
import app.roster.User;

import java.lang.ref.WeakReference;

class InvitationItem extends ContactRowPresenter implements ViewVisibilityListener {
    /**
     * The packet this row shows; null for a heading row, which several overrides check.
     */
    private QueuedPacket entry;

    /**
     * A null listener clears the reference; otherwise it is held weakly, so the row does not keep
     * it alive.
     */
    void setListener(ContactEventListener l) {
        this.listener = (l != null ? new WeakReference<>(l) : null);
    }

    private WeakReference<ContactEventListener> listener;

    @Override
    public void reset() {
        super.reset();

        entry = null;
        listener = null;
    }

    @Override
    public int getViewType() {
        return 4;
    }

    protected boolean hasEntry() {
        return entry != null;
    }

    @Override
    protected void updateCrosslink(View view) {
        clearViewState(view);
    }

    @Override
    protected void hideButton(ImageButton button) {
        button.setOnClickListener(null);
        button.setFocusable(false);
        button.setClickable(false);
        button.setVisibility(View.GONE);
        button.setContentDescription("");
    }

    @Override
    protected void bindCounter(View row) {
        String text = viewMode == ContactRow.ContactViewMode.CONTACT_LIST ? ImageUtils.formatCount(counter > 0 ? counter : 1) : null;
        row.setOnClickListener(null);
        row.setTag(null);
        row.setFocusable(false);
        row.setClickable(false);
        ((TextView)row.findViewById(R.id.counter_text)).setText(text);
        row.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void clearRow(View row) {
        clearRowViews(row);
    }

    @Override
    protected void bindProfileImageForList(View row, ProfileImageView tile, boolean plusOnError, boolean alwaysInitials, ClientCore client, ContactRow.ContactViewMode viewMode, boolean eta) {
        if (entry != null && plusOnError) {
            super.bindProfileImageForList(row, tile, plusOnError, alwaysInitials, client, viewMode, eta);
        }
        else {
            tile.clearTiles();
            tile.setStatusDrawable((Drawable) null, 0.0F);
            tile.setForegroundDrawable((Drawable) null);
            if (this.contact != null && this.contact.getType() == 0) {
                IconHelper.setIcon(tile, "ic_add_user");
            }
            else {
                IconHelper.setIcon(tile, "ic_add_channel");
            }
        }
    }

    /**
     * Left empty, so these rows bind no thumbnail.
     */
    @Override
    protected void bindThumbnail(ProfileImageView icon, boolean init) {
    }

    @Override
    protected void onBeforeBind(View row) {
        ((LinearLayoutEx)row).setVisibilityEvents(this);
    }

    @Override
    public void onVisibilityChanged(View row) {
        if (this.listener != null) {
            ContactEventListener l = this.listener.get();
            if (l != null) {
                // Reports 4 for a ChannelWithSettings contact and 1 otherwise, including when there is no
                // contact.
                l.onItemSelected(this.entry, this.contact != null && this.contact instanceof ChannelWithSettings ? 4 : 1);
            }
        }
    }

    /**
     * Only a ContactRequest or a ChannelInvite yields a placeholder; any other packet, or null,
     * passes a null contact with the flag false. compactView picks CONTACT_LIST mode, otherwise
     * NOTIFICATIONS. The entry is stored after setContact, so any override setContact calls still
     * sees the previous entry.
     */
    public void setEntry(QueuedPacket entry, boolean eta, boolean compactView) {
        Contact display = null;

        if (entry != null) {
            if (entry instanceof ContactRequest) {
                display = new User(((ContactRequest)entry).getContact());
                display.setPersistent(false);
            }
            else if (entry instanceof ChannelInvite) {
                display = new ChannelWithSettings(((ChannelInvite)entry).getChannelName());
                display.setPersistent(false);
            }
        }

        setContact(display, compactView ? ContactRow.ContactViewMode.CONTACT_LIST : ContactRow.ContactViewMode.NOTIFICATIONS, display != null, eta);
        this.entry = entry;
    }

    public QueuedPacket getEntry() {
        return entry;
    }

    /**
     * Drops the entry, so the row shows as a heading for its placeholder contact and count.
     */
    public void clear() {
        entry = null;
    }

    @Override
    protected Drawable getAvatarDrawable(boolean newStyle) {
        // A missing contact counts as type 0 and so gets the user awaiting-authorization badge;
        // newStyle picks the badge size over the status icon size.
        final int type = this.contact != null ? this.contact.getType() : 0;
        final String avatarIcon = type == 0 ? "ic_status_user_awaiting_authorization" : "ic_status_channel_offline";
        final Drawable drawable = IconHelper.loadDrawable(avatarIcon, IconStyle.GREY, newStyle ? ContactNames.getBadge() : ContactNames.getStatusIconSize(false));
        return drawable;
    }

    @Override
    protected CharSequence getDisplayName2(View row) {
        // A heading row (no entry) is titled from its placeholder's type, and gets an empty string
        // when the contact is neither a User nor a ChannelWithSettings.
        if (this.entry == null) {
            if (this.contact != null) {
                if (this.contact instanceof User) {
                    return App.getNetworkFactory().getString("contact_requests_title");
                }
                else if (this.contact instanceof ChannelWithSettings) {
                    return App.getNetworkFactory().getString("channel_invites_title");
                }
            }

            return "";
        }

        return super.getDisplayName2(row);
    }

    @Override
    protected CharSequence getInfoText() {
        if (this.entry == null) {
            return null;
        }

        if (this.entry instanceof ContactRequest) {
            // In NOTIFICATIONS mode a request shows the date and time of its timestamp converted
            // to server time; in other modes it shows a fixed info string.
            if (this.viewMode == ContactRow.ContactViewMode.NOTIFICATIONS) {
                long time = Clock.toServerTime(this.entry.getTimestamp());
                return Clock.formatDate(time) + " " + Clock.formatTime(time);
            } else {
                return App.getNetworkFactory().getString("contact_request_info");
            }
        } else if (this.entry instanceof ChannelInvite) {
            // The inviter appears as the display name of a user the client's contacts know,
            // otherwise as the raw id; a null name becomes an empty string in the template.
            String userId = ((ChannelInvite)this.entry).getInvitedBy();
            String user = userId;
            SeldezoBaseApplication.getInstance();
            User contact = SeldezoClientHelper.getClient().getContacts().findUser(userId);
            if (contact != null) {
                user = contact.getDisplayName();
            }
            long time = this.entry.getTimestamp();
            // The long form, which includes %date%, needs NOTIFICATIONS mode and a positive
            // timestamp; unlike the request branch, this timestamp is not converted to server
            // time.
            if (this.viewMode == ContactRow.ContactViewMode.NOTIFICATIONS && time > 0) {
                return App.getNetworkFactory().getString("channel_invite_info_long").replace("%username%", user == null ? "" : user).replace("%date%", Clock.formatDate(time));
            } else {
                return App.getNetworkFactory().getString("channel_invite_info_short").replace("%username%", user == null ? "" : user);
            }
        }

        return null;
    }

    @Override
    public long getSecondarySortKey() {
        // All invitation rows share the same secondary key.
        return -1;
    }

    @Override
    public long getSortKey() {
        // Negating puts newer entries first when keys sort ascending. Example: timestamp 2000
        // gives -2000, ahead of 1000 at -1000. A row without an entry gets -1.
        if (this.entry != null) {
            return -this.entry.getTimestamp();
        }

        return -1;
    }
}
