/*
 * Dialog button handler that dismisses the dialog and then finishes the profile activity,
 * whichever button was pressed.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class ProfileDialogClickListener implements android.content.DialogInterface.OnClickListener {

    public final ProfileActivity activity;
    public final BaseDialog callback;

    public ProfileDialogClickListener(ProfileActivity activity, BaseDialog callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SeldezoActivityBase activity = this.activity;
        BaseDialog callback = this.callback;
        // The dismiss happens before finish, so the dialog is closed before the activity goes
        // away.
        callback.dismissAndClear();
        activity.finish();
    }

}
