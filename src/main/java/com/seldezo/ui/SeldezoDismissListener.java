/*
 * Any button press on the dialog calls dismissAndClear on the BaseDialog given at construction.
 * The arguments passed in are not used.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class SeldezoDismissListener implements DialogInterface.OnClickListener {

    public SeldezoDismissListener(BaseDialog dialog) {
        this.dialog = dialog;
    }

    public final BaseDialog dialog;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BaseDialog d = this.dialog;
        d.dismissAndClear();
    }
}
