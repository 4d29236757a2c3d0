/*
 * Long-click handler that forwards every long click on a list item to the activity's
 * onRecentLongClick with the same arguments, and always reports the click as consumed.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class FindChannelLongClickListener implements AdapterView.OnItemLongClickListener {
    public final FindChannelActivity activity;

    public FindChannelLongClickListener(FindChannelActivity findChannelActivity) {
        this.activity = findChannelActivity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        this.activity.onRecentLongClick(adapterView, view, position, id);
        return true;
    }
}
