/*
 * Runnable that shows a toast saying location sharing is not supported for a given contact.
 */
package com.seldezo.ui;

import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;

import app.roster.Contact;
public final class LocationSharingToastRunnable implements Runnable {

    public final Contact user;

    public LocationSharingToastRunnable(Contact contact) {
        this.user = contact;
    }

    @Override
    public final void run() {
        Contact user = this.user;
        int code = MainActivity.defaultCode;
        // The %user% placeholder in the localized string is replaced by the contact's display
        // name, highlighted in the white link style on the dark theme and the black one on the
        // light theme.
        Svc.showToast(ListViews.highlightSubstring(
            AppGlobals.getNetworkFactory().getString("toast_user_location_sharing_not_supported"),
            "%user%",
            ContactNames.getContactDisplayNameOrEmpty(user),
            !AppGlobals.uiConfig.getLightTheme().getValue().booleanValue() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link
        ), null);
    }

}
