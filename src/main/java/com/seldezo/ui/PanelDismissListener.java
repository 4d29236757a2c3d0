package com.seldezo.ui;

import android.content.DialogInterface;

public final class PanelDismissListener implements DialogInterface.OnDismissListener {
    public PanelDismissListener(BaseDialog panel) {
        this.panel = panel;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Forwards every dismissal of the dialog to the panel's releaseDialog.
        this.panel.releaseDialog();
    }

    public final BaseDialog panel;
}
