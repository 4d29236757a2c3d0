/*
 * Click handler for a password dialog that encodes the typed password, passes it to the client
 * core and then closes the dialog. For an invite it sends the password to a named non-adhoc
 * contact and imports users from the matching channel. Otherwise it queues a ClientCallTask with
 * the contact name and password. Sending in both paths waits until the core is ready.
 */
package com.seldezo.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import app.roster.AdhocConversation;
import app.roster.ChannelWithSettings;
import app.session.StringUtils;
import com.seldezo.client.core.ClientCallTask;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.LogKt;
import com.seldezo.platform.ImageUtils;

public final class PasswordDialogClickListener implements DialogInterface.OnClickListener {

    public final SeldezoActivity activity;
    public final EditText passwordField;
    public final boolean fromInvite;
    public final String  contactName;
    public final Dialog dialog;
    public final BaseDialog callback;

    @Override
    public final void onClick(final DialogInterface argument0, final int argument1) {
        final SeldezoActivity activity = this.activity;
        final EditText passwordField = this.passwordField;
        final boolean fromInvite = this.fromInvite;
        final String contactName = this.contactName;
        final Dialog dialog = this.dialog;
        final BaseDialog callback = this.callback;
        // The text is read and encoded before the dialog is dismissed below, so the value is
        // captured at click time.
        final String password = StringUtils.encode(passwordField.getText().toString());

        if (fromInvite) {
            LogKt.log("Password request from invite - no need to re-connect");

            SeldezoBaseApplication.getInstance().getClass();
            final ClientCore core = SeldezoClientHelper.getClient();

            if (!ImageUtils.isEmpty(contactName) && !AdhocConversation.isAdhocId(contactName)) {
                // The lambda captures core, contactName and password, so the send can run later
                // once the core is ready.
                core.runWhenReady(() -> core.sendPassword(contactName, password));
            }

            SeldezoBaseApplication.getInstance().getClass();
            // Runs even when no password was sent. The lookup must yield a ChannelWithSettings or null, or
            // the cast throws.
            activity.importUsers((ChannelWithSettings)SeldezoClientHelper.getClient().getContacts().findByName(contactName, 1));
        } else {
            SeldezoBaseApplication.getInstance().getClass();
            final ClientCore core = SeldezoClientHelper.getClient();
            // The task receives the name and encoded password as given, with no empty-name or
            // adhoc check.
            core.runWhenReady(new ClientCallTask(core, contactName, password));
        }

        // Both branches end here, so the dialog closes whether or not a password was sent.
        KeyboardUtils.dismissDialog(dialog);
        callback.dismissAndClear();
    }

    public PasswordDialogClickListener(
        SeldezoActivity activity,
        EditText passwordField,
        boolean fromInvite,
        String contactName,
        Dialog dialog,
        BaseDialog callback) {
        this.activity = activity;
        this.passwordField = passwordField;
        this.fromInvite = fromInvite;
        this.contactName = contactName;
        this.dialog = dialog;
        this.callback = callback;
    }
}
