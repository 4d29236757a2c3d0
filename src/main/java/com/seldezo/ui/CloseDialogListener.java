/*
 * Dialog click listener that finishes the send-location activity whichever button was pressed,
 * because the which argument is ignored.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class CloseDialogListener implements DialogInterface.OnClickListener {
    public CloseDialogListener(SendLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }

    public final SendLocationActivity activity;
}
