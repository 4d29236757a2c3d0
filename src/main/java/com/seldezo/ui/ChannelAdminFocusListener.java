package com.seldezo.ui;

import android.view.View;

public final class ChannelAdminFocusListener implements View.OnFocusChangeListener {

    public final ChannelAdminUserListActivity activity;

    @Override
    public final void onFocusChange(final View argument0, final boolean argument1) {
        final ChannelAdminUserListActivity receiver = this.activity;
        // Only losing focus hides the keyboard; gaining focus does nothing.
        if (!argument1) {
            KeyboardUtils.hideKeyboard(receiver);
        }
    }

    public ChannelAdminFocusListener(final ChannelAdminUserListActivity argument0) {
        this.activity = argument0;
    }
}
