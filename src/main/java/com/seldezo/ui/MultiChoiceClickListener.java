/*
 * On the dialog's button, closes the multi-choice dialog and hands the checked items, in list
 * order, to the formatter's sortValues, or null when nothing is checked.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

import com.seldezo.ui.pickers.ProfileListFormatter;

public final class MultiChoiceClickListener implements DialogInterface.OnClickListener {
    public final MultiChoiceDialog dialog;
    public final boolean[] checked;
    public final String[] items;
    public final ProfileListFormatter callback;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        BaseDialog dialog = this.dialog;
        boolean[] checked = this.checked;
        String[] items = this.items;
        ProfileListFormatter callback = this.callback;
        int DEFAULT_SPINNER_INDEX = ProfileActivity.DEFAULT_SPINNER_INDEX;
        dialog.dismissAndClear();
        int length = checked.length;
        int index = 0;
        int count = 0;
        // The first pass counts the checked boxes so the result is sized exactly.
        for (int i = 0; i < length; ++i) {
            if (checked[i]) {
                ++count;
            }
        }

        String[] res;
        if (count > 0) {
            res = new String[count];
            int position = 0;
            // The second pass copies items whose box is checked and stops once count are found;
            // items must be at least as long as checked. E.g. checked {true, false, true} with
            // items {a, b, c} gives {a, c}.
            for (; index < checked.length && position < count; ++index) {
                if (checked[index]) {
                    res[position] = items[index];
                    ++position;
                }
            }
        } else {
            // When no box is checked the result is null, not an empty array.
            res = null;
        }

        callback.sortValues(res);
    }

    public MultiChoiceClickListener(MultiChoiceDialog dialog, boolean[] checked, String[] items, ProfileListFormatter callback) {
        this.dialog = dialog;
        this.checked = checked;
        this.items = items;
        this.callback = callback;
    }
}
