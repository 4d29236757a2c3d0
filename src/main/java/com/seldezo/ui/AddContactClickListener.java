/*
 * Click handler that reads the activity's search field and passes its trimmed text to
 * onQueryChanged, using an empty query when the field's text is null.
 */
package com.seldezo.ui;

import android.view.View;

public final class AddContactClickListener implements View.OnClickListener {
    public final AddContactActivity activity;

    @Override
    public final void onClick(View it) {
        AddContactActivity activity = this.activity;
        CharSequence text = activity.searchEditText.getText();
        activity.onQueryChanged((text == null ? "" : text).toString().trim());
    }

    public AddContactClickListener(AddContactActivity activity) {
        super();
        this.activity = activity;
    }
}
