/*
 * Turns a numeric result into a toast on the activity, but only while the activity's hasDialog
 * reports true. onComplete does nothing.
 */
package com.seldezo.ui;

import com.seldezo.client.core.ResultCallback;
import com.seldezo.platform.AppGlobals;

import app.text2.Strings;

class ErrorToastCallback
implements ResultCallback {
    final SeldezoActivity activity;

    ErrorToastCallback(SeldezoActivity seldezoActivity) {
        this.activity = seldezoActivity;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onResult(int result) {
        SeldezoActivity seldezoActivity = this.activity;
        if (seldezoActivity.hasDialog()) {
            seldezoActivity = this.activity;
            Strings strings = AppGlobals.getNetworkFactory();
            // Result 2 maps to the duplicate-contact text, 3 to the not-signed-in text, and any
            // other value to the unknown-error text.
            String message = result != 2 ? (result != 3 ? strings.getString("error_unknown") : strings.getString("error_not_signed_in")) : strings.getString("add_contact_duplicate");
            seldezoActivity.showToast(message);
        }
    }
}
