/*
 * Dialog button handler that hands the held UpdateRequest to the client's handleDialogResult and
 * then closes the owning dialog. It does not check which button was pressed.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

import com.seldezo.client.core.packet.UpdateRequest;

public final class AccountDeleteClickListener implements DialogInterface.OnClickListener {
    public final BaseDialog owner;
    public final UpdateRequest account;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        BaseDialog owner = this.owner;
        UpdateRequest account = this.account;
        int NO_VALUE = SeldezoActivity.NO_VALUE;
        // The keyboard is hidden from the dialog first; only then is the result sent and the
        // dialog dismissed and cleared.
        KeyboardUtils.hideKeyboard(owner.alertDialog);
        SeldezoBaseApplication.getInstance();
        SeldezoClientHelper.getClient().handleDialogResult(account);
        owner.dismissAndClear();
    }

    public AccountDeleteClickListener(BaseDialog owner, UpdateRequest account) {
        this.owner = owner;
        this.account = account;
    }
}
