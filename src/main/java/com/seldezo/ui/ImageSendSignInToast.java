/*
 * Shows the toast_image_send_sign_in text on the activity. Its %name% placeholder is replaced with
 * the contact's display name, or with empty text when ContactNames gives none.
 */
package com.seldezo.ui;

import com.seldezo.platform.AppGlobals;

import app.roster.Contact;

public final class ImageSendSignInToast
implements Runnable {
    public final SeldezoActivity activity;
    public final Contact contact;

    @Override
    public final void run() {
        SeldezoActivity seldezoActivity = this.activity;
        Contact contact = this.contact;
        seldezoActivity.showToast(AppGlobals.getNetworkFactory().getString("toast_image_send_sign_in").replace("%name%", ContactNames.getContactDisplayNameOrEmpty(contact)));
    }

    public ImageSendSignInToast(SeldezoActivity activity, Contact contact) {
        this.activity = activity;
        this.contact = contact;
    }
}
