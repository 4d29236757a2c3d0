package com.seldezo.ui;

import android.content.DialogInterface;

import app.roster.AdhocConversation;
import app.roster.Contact;
import com.seldezo.client.core.ClientCore;

public final class RenameConfirmListener implements DialogInterface.OnClickListener {

    public RenameConfirmListener(ClientCore session, ClearButtonEditText editText, int contactType, Contact contact, BaseDialog dialog) {
        this.session = session;
        this.editText = editText;
        this.contactType = contactType;
        this.contact = contact;
        this.dialog = dialog;
    }

    public final ClientCore session;
    public final ClearButtonEditText editText;
    public final int contactType;
    public final Contact contact;
    public final BaseDialog dialog;

	@Override
	public void onClick(DialogInterface dialog, int which) {
        ClientCore session = this.session;
        ClearButtonEditText editText = this.editText;
        int contactType = this.contactType;
        Contact contact = this.contact;
        BaseDialog b = this.dialog;
        // When offline, the click does nothing and the dialog stays open.
        if (session.isOnline()) {
            String text = ListViews.getTextOrNull(editText);
            // Contact types 0 and 1 (user, channel) are renamed by loadContactList to the entered
            // text. Any other type requires the contact to be an AdhocConversation and renames it.
            if (contactType == 0 || contactType == 1) {
                String name = contact.getName();
                // A null contact name is passed as an empty string.
                String safeName = name == null ? "" : name;
                session.runWhenReady(() -> session.loadContactList(contactType, safeName, text));
            } else {
                session.getAdhocConversations().renameAdhoc((AdhocConversation)contact, text);
            }
            KeyboardUtils.hide(b.alertDialog);
            b.dismissAndClear();
		}
	}
}
