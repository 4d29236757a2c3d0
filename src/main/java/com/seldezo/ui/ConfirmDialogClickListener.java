/*
 * Carries out a confirmed contact action when a dialog button is pressed. The dialog is always
 * dismissed first. Offline, only a not-signed-in toast is shown. Online, action 1 on a channel
 * name leaves the channel, action 4 leaves an ad hoc conversation and removes its history, and any
 * other action goes to onContactUpdated.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

import app.history.HistoryManager;
import app.roster.AdhocConversation;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.text.TextBuilders;
import com.seldezo.client.core.ClientCore;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

    public ConfirmDialogClickListener(MainActivity activity, BaseDialog dismissable, ClientCore session, int action, Contact contact) {
        this.activity = activity;
        this.dismissable = dismissable;
        this.session = session;
        this.action = action;
        this.contact = contact;
    }

    public final MainActivity activity;
    public final BaseDialog dismissable;
    public final ClientCore session;
    public final int action;
    public final Contact contact;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        BaseDialog dismissable = this.dismissable;
        ClientCore session = this.session;
        int action = this.action;
        Contact contact = this.contact;
        // Dismissed on every path, including offline, before any session work starts.
        dismissable.dismissAndClear();
        if (session.isOnline()) {
            if ((action == 1) && session.getContacts().isChannelName(contact.getName())) {
                // The cast depends on isChannelName having matched this contact's name.
                ChannelWithSettings channel = (ChannelWithSettings)contact;
                ContactActivityRunnable leaveErrorHandler = new ContactActivityRunnable(activity, session, contact);
                MainActivityRunnable refresh = new MainActivityRunnable(activity);
                // The leave is deferred through runWhenReady, and the return below keeps the
                // onContactUpdated branch from also running.
                session.runWhenReady(
                        () -> session.leaveChannel(channel, refresh, leaveErrorHandler));
                return;
            }
            if (action == 4) {
                // Runs at once rather than through runWhenReady. The cast expects action 4 to be
                // used only with ad hoc conversations.
                session.getAdhocConversations().leaveAdhoc((AdhocConversation)contact);
                HistoryManager historyManager = session.getHistoryManager();
                // History removal is skipped when the session has no history manager.
                if (null != historyManager) {
                    historyManager.deleteContactHistory(contact, null);
                }
            } else {
                // Every other action, including action 1 on a name that is not a channel, deletes
                // the contact (onContactUpdated).
                session.runWhenReady(
                        () -> session.onContactUpdated(contact));
            }
        } else {
            TextBuilders.showToast("error_not_signed_in", activity);
        }
    }
}
