package com.seldezo.ui;

import android.content.DialogInterface;

public final class ContextMenuDismissListener implements android.content.DialogInterface.OnDismissListener {

    public final ContextMenu dialog;

    public ContextMenuDismissListener(ContextMenu dialog) {
        this.dialog = dialog;
    }

    /**
     * Releases the context menu whenever its dialog is dismissed, by any means.
     */
    @Override
    public final void onDismiss(DialogInterface di) {
        dialog.release();
    }

}
