/*
 * Dialog button handler that ignores which button was pressed and calls dismissAndClear on the
 * BaseDialog it was built with.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public final BaseDialog dialog;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        BaseDialog baseDialog = this.dialog;
        baseDialog.dismissAndClear();
    }

    public DialogDismissListener(BaseDialog dialog) {
        this.dialog = dialog;
    }
}
