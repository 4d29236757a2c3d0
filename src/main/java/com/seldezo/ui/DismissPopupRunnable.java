/*
 * Dismisses the given popup when run, ignoring any exception that dismiss throws.
 */
package com.seldezo.ui;

import android.widget.PopupWindow;

public final class DismissPopupRunnable implements Runnable {
    public final PopupWindow popup;
    public DismissPopupRunnable(PopupWindow popup) {
        this.popup = popup;
    }
    @Override
    public final void run() {
        try {
            popup.dismiss();
        } catch (Throwable ignored) {
        }
    }
}
