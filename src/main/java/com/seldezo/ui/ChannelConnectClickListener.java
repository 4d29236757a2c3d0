package com.seldezo.ui;

import android.view.View;

import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.text.TextBuilders;
import com.seldezo.client.core.ClientCore;

/**
 * The tapped view's tag selects the channel, and the stored channel supplies the hasPermission32
 * check.
 */
public final class ChannelConnectClickListener implements View.OnClickListener {
    public final ContactRowPresenter owner;
    public final ChannelWithSettings rowChannel;

    @Override
    public final void onClick(final View view) {
        ContactRow row = owner;
        Contact contact = (Contact) view.getTag();
        if (!(contact instanceof ChannelWithSettings)) {
            return;
        }
        ChannelWithSettings channel = (ChannelWithSettings) contact;
        // Channels with hasPermissionOne are left unchanged.
        if (channel.hasPermissionOne()) {
            return;
        }
        int status = row.status;
        // Status 0 posts the flag clear by name at once. Status 2 waits until the core is ready.
        // Other statuses do nothing.
        if (status == 0 && !rowChannel.hasPermission32()) {
            String name = channel.getName();
            TextBuilders.getAppCore().postSetChannelFlag(name, false);
            return;
        }
        if (status == 2) {
            ClientCore core = TextBuilders.getAppCore();
            core.runWhenReady(() -> core.setChannelFlag(channel, false));
        }
    }

    public ChannelConnectClickListener(final ContactRowPresenter owner, final ChannelWithSettings rowChannel) {
        this.owner = owner;
        this.rowChannel = rowChannel;
    }
}
