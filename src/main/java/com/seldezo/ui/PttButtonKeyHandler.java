/*
 * Dialog shown while assigning a push-to-talk button. Every key down and key up is normalized by
 * KeyPttButton and forwarded to AddPttButtonActivity. Returning true makes the dialog consume the
 * key. Dismissing the dialog finishes the activity.
 */
package com.seldezo.ui;

import android.view.KeyEvent;

import com.seldezo.platform.buttons.KeyPttButton;

class PttButtonKeyHandler
extends BaseDialog {
    final AddPttButtonActivity activity;

    PttButtonKeyHandler(AddPttButtonActivity addPttButtonActivity, boolean bl, boolean bl2, boolean bl3) {
        super(bl, bl2, bl3);
        this.activity = addPttButtonActivity;
    }

    @Override
    public void onDismissed() {
        this.activity.finish();
    }

    @Override
    public boolean handleKeyDown(int n10, KeyEvent keyEvent) {
        AddPttButtonActivity.forwardKeyEvent(this.activity, KeyPttButton.normalizeKeyCode(n10), keyEvent);
        return true;
    }

    @Override
    public boolean handleKeyUp(int n10, KeyEvent keyEvent) {
        AddPttButtonActivity.forwardKeyEvent(this.activity, KeyPttButton.normalizeKeyCode(n10), keyEvent);
        return true;
    }
}
