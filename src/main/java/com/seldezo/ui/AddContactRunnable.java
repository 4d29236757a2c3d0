/*
 * Runnable that shows the soft keyboard on the search field of the add-contact screen it holds.
 */
package com.seldezo.ui;

public final class AddContactRunnable implements Runnable {
    public final AddContactActivity activity;
    @Override public final void run() {
        KeyboardUtils.showKeyboard(activity.searchEditText);
    }

    public AddContactRunnable(AddContactActivity activity) {
        this.activity = activity;
    }
}
