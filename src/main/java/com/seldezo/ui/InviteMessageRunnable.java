/*
 * Copies a title, description and link into the owning activity's saved share fields, then opens
 * the system share chooser with a localized invite line followed by the link. The fields are set
 * before shareViaSystemChooser runs because the share text is built from them first.
 */
package com.seldezo.ui;

import com.seldezo.platform.AppGlobals;

import app.text2.Strings;

public final class InviteMessageRunnable implements Runnable {
    public final ShareMessagesTask owner;
    public final String name;
    public final String subject;
    public final String link;
    public final int count;

    
    @Override
    public final void run() {
        ShareMessagesTask owner = this.owner;
        String name = this.name;
        String subject = this.subject;
        String link = this.link;
        int count = this.count;
        Strings network = AppGlobals.getNetworkFactory();
        owner.activity.savedTitle = name;
        owner.activity.savedDescription = subject;
        owner.activity.savedRecipient = link;
        // A count of exactly 1 picks the singular invite string, and 0, 2 or more pick the plural
        // one.
        owner.activity.savedSubject = network.getString(count == 1 ? "share_messages_invite_message" : "share_messages_invite_messages");
        // The share text is the invite line, a newline, then the link held in savedRecipient.
        owner.activity.shareText = owner.activity.savedSubject + "\n" + owner.activity.savedRecipient;
        owner.activity.shareViaSystemChooser();
    }

    
    public InviteMessageRunnable(ShareMessagesTask owner, String name, String subject, String link, int count) {
        this.owner = owner;
        this.name = name;
        this.subject = subject;
        this.link = link;
        this.count = count;
    }
}
