package com.seldezo.ui;

import android.content.DialogInterface;

public final class MenuDialogCancelListener implements DialogInterface.OnCancelListener {

    public final MenuDialog owner;

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        final BaseDialog baseDialog = this.owner;
        // The dialog is released before the callback is notified, so the callback sees it already
        // released.
        baseDialog.releaseDialog();
        baseDialog.notifyCallback();
    }

    public MenuDialogCancelListener(final MenuDialog menuDialog) {
        this.owner = menuDialog;
    }
}
