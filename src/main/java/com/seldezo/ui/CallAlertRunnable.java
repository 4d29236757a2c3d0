/*
 * Shows a toast saying that a call alert to a contact failed, with the contact's name inserted as
 * a styled link. Nothing is shown unless the owning activity is in the foreground.
 */
package com.seldezo.ui;

import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;

import app.roster.Contact;
import app.text2.Strings;

public final class CallAlertRunnable implements Runnable {
    public final MainActivityListener owner;
    public final Contact user;
    

    @Override
    public final void run() {
        MainActivityListener owner = this.owner;
        Contact user = this.user;
        // When the activity is not in the foreground, the alert is dropped instead of queued.
        if (owner.activity.isForeground()) {
            Strings network = AppGlobals.getNetworkFactory();
            // A light theme selects the white link style and any other theme selects the black
            // one. The style applies only to the inserted name.
            int style = owner.activity.isLightTheme() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link;
            // The "%user%" placeholder in the localized string is replaced by the contact's
            // display name and highlighted with the chosen style.
            CharSequence text = ListViews.highlightSubstring(network.getString("toast_call_alert_failed"),
                                                           "%user%",
                                                           ContactNames.getContactDisplayNameOrEmpty(user),
                                                           style);
            owner.activity.showToast(text);
        }
    }

    
    public CallAlertRunnable(MainActivityListener owner, Contact user) {
        this.owner = owner;
        this.user = user;
    }
}
