package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class AdhocUserLongClickListener implements AdapterView.OnItemLongClickListener {
    public final AdhocUsersActivity owner;
    /**
     * Always returns true, so the long press counts as consumed and no click follows.
     */
    @Override public final boolean onItemLongClick(final AdapterView parent, final View view, int position, long id) {
        owner.onItemLongClick(parent, view, position, id);
        return true;
    }

    public AdhocUserLongClickListener(final AdhocUsersActivity owner) {
        this.owner = owner;
    }
}
