/*
 * Reacts to connection state for one contact. An active-state change shows a send-failed toast for
 * the contact unless the transition timer reports the app inactive. Each error code is passed,
 * along with this listener, to ConnectionNotifier.notifyCount.
 */
package com.seldezo.ui;

import com.seldezo.client.core.ConnectionNotifier;
import com.seldezo.client.core.StateListener;

import app.roster.Contact;

final class ChannelStateListener
implements StateListener {
    final Contact contact;

    ChannelStateListener(Contact contact) {
        this.contact = contact;
    }

    @Override
    public void onActiveChanged(boolean isActive) {
        if (ActivityTransitionTimer.getInstance().isInactive()) {
            return;
        }
        MainActivity.showSendFailedToast(this.contact, false);
    }

    @Override
    public void onErrorCode(int code) {
        ConnectionNotifier.notifyCount(this, code);
    }
}
