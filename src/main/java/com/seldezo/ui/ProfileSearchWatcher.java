/*
 * A text watcher for ProfileActivity that acts only in onTextChanged. It hides clearButton when
 * the text is empty or isValidQuery accepts it, and shows it otherwise.
 */
package com.seldezo.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class ProfileSearchWatcher implements TextWatcher {

    ProfileSearchWatcher(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
        // clearButton may be null, and then the change is ignored.
        if (activity.clearButton == null) {
            return;
        }

        // For example, empty text gives GONE, and non-empty text that isValidQuery rejects gives
        // VISIBLE.
        activity.clearButton.setVisibility(s.length() == 0 || activity.isValidQuery(s.toString())
            ? View.GONE
            : View.VISIBLE);
    }

    final ProfileActivity activity;
}
