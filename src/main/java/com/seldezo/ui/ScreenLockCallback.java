/*
 * Shows a send-result toast for a contact unless the activity transition timer reports inactive.
 * On completion it releases itself through ConnectionHelper.reset.
 */
package com.seldezo.ui;

import app.roster.Contact;
import com.seldezo.client.core.Callback;
import com.seldezo.client.core.ConnectionHelper;

final class ScreenLockCallback implements Callback {
    ScreenLockCallback(Contact contact) {
        this.contact = contact;
    }

    final Contact contact;

    @Override
    public void onResult(boolean error) {
        if (ActivityTransitionTimer.getInstance().isInactive()) {
            return;
        }
        MainActivity.showSendFailedToast(contact, error);
    }

    @Override
    public void onDone() {
        ConnectionHelper.reset(this);
    }
}
