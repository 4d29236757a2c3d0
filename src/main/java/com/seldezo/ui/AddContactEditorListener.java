/*
 * Handles the editor action from a text field of AddContactActivity. When the activity reports
 * hasDialog() and the action is a search, it passes the trimmed search text to onQueryChanged and
 * consumes the event.
 */
package com.seldezo.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

public final class AddContactEditorListener implements TextView.OnEditorActionListener {

    public AddContactEditorListener(AddContactActivity activity) {
        this.activity = activity;
    }

    public final AddContactActivity activity;

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        AddContactActivity activity = this.activity;
        if (activity.hasDialog()) {
            AppCompatEditText editText = activity.searchEditText;
            // 3 is EditorInfo.IME_ACTION_SEARCH
            if (editText != null && actionId == 3) {
                CharSequence text = editText.getText();
                // A null Editable is treated as empty, so onQueryChanged receives an empty string
                // instead of failing on toString.
                if (text == null) text = "";
                activity.onQueryChanged(text.toString().trim());
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
