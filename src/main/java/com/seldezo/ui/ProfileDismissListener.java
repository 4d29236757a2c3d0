/*
 * Closes the wrapped BaseDialog through dismissAndClear on any button press, ignoring the
 * interface and button index passed in.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class ProfileDismissListener implements DialogInterface.OnClickListener {
    public ProfileDismissListener(BaseDialog dialog) {
        this.dialog = dialog;
    }

    public final BaseDialog dialog;

	@Override
	public void onClick(DialogInterface dialog, int which) {
        BaseDialog d = this.dialog;
        d.dismissAndClear();
	}
}
