/*
 * Passes every item long click to the target's onUserItemLongClick and always returns true, which
 * tells the list that the long click was handled.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class ItemLongClickForwarder implements AdapterView.OnItemLongClickListener {
    public final DetailsView target;

    public ItemLongClickForwarder(DetailsView target) {
        this.target = target;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int pos, long id) {
        target.onUserItemLongClick(parent, view, pos, id);
        return true;
    }
}
