/*
 * Launches an image picker whose result goes to a ProfileImageSender, with size limits chosen from
 * the network state. run copies the captured activity, client, contact, pick type, conversation id
 * and user into locals. It builds a sender account, picks a pixel bound and a byte cap, and hands
 * all of these to ListViews.pickImage.
 */
package com.seldezo.ui;

import com.seldezo.client.accounts.BaseAccount;
import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.AppGlobals;

import app.roster.ChannelUser;
import app.roster.Contact;

public final class AccountSetupRunnable
implements Runnable {
    public final SeldezoActivity activity;
    public final ClientCore client;
    public final Contact contact;
    public final ListViews.ImageSource type;
    public final String conversationId;
    public final ChannelUser user;

    @Override
    public final void run() {
        SeldezoActivity seldezoActivity = this.activity;
        ClientCore clientCore = this.client;
        Contact contact = this.contact;
        ListViews.ImageSource imagePickType = this.type;
        String conversationId = this.conversationId;
        ChannelUser channelUser = this.user;
        BaseAccount sender = new BaseAccount();
        // The sender receives a separate BaseAccount filled from the client's current account.
        sender.copyFrom(clientCore.getAccount());
        // smaller is 1 only when the network is not fast and nothing is unread. In that case the
        // smaller values 320 and 102400 replace 1280 and 307200.
        int smaller = clientCore.isFastNetwork() || clientCore.getUnreadCount() != 0 ? 0 : 1;
        int maxSize = smaller != 0 ? 320 : 1280;
        int sizeCap = smaller != 0 ? 102400 : 307200;
        // The byte cap is the smaller of the chosen cap and the current account's user count minus
        // 15360. For example, a cap of 307200 and a user count of 100000 give 84640, and a count
        // below 15360 gives a negative value.
        int cappedSize = Math.min(sizeCap, AppGlobals.getCurrentAccount().getUsersCount() - 15360);
        ListViews.pickImage(seldezoActivity, new ProfileImageSender(seldezoActivity, clientCore, contact, imagePickType, maxSize, sender, cappedSize, conversationId, channelUser), null, false);
    }

    public AccountSetupRunnable(SeldezoActivity activity, ClientCore client, Contact contact, ListViews.ImageSource type, String conversationId, ChannelUser user) {
        this.activity = activity;
        this.client = client;
        this.contact = contact;
        this.type = type;
        this.conversationId = conversationId;
        this.user = user;
    }
}
