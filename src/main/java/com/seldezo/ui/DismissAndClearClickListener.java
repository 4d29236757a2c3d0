package com.seldezo.ui;

import android.content.DialogInterface;

public final class DismissAndClearClickListener implements DialogInterface.OnClickListener {

    public DismissAndClearClickListener(BaseDialog dialog) {
        this.dialog = dialog;
    }

    public final BaseDialog dialog;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Every button dismisses and clears the dialog, and the button index is ignored.
        dialog.dismissAndClear();
    }
}
