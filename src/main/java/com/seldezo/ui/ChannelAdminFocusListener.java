/*
 * Focus listener that hides the soft keyboard for the channel admin user list whenever a watched
 * view loses focus; gaining focus does nothing.
 */
package com.seldezo.ui;

import android.view.View;

public final class ChannelAdminFocusListener implements View.OnFocusChangeListener {

    public final ChannelAdminUserListActivity activity;

    @Override
    public final void onFocusChange(final View view, final boolean hasFocus) {
        final ChannelAdminUserListActivity receiver = this.activity;
        if (!hasFocus) {
            KeyboardUtils.hideKeyboard(receiver);
        }
    }

    public ChannelAdminFocusListener(final ChannelAdminUserListActivity activity) {
        this.activity = activity;
    }
}
