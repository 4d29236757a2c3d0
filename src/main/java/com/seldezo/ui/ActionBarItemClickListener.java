/*
 * Forwards item clicks from an AdapterView to the activity's onListItemClick, passing the position
 * and id on unchanged.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public final class ActionBarItemClickListener implements AdapterView.OnItemClickListener {

    public final ActionBarListActivity activity;

    public ActionBarItemClickListener(ActionBarListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        ActionBarListActivity activity = this.activity;
        // Valid only when attached to a ListView. Any other AdapterView parent makes this cast
        // throw ClassCastException.
        activity.onListItemClick((ListView) parent, view, position, id);
    }

}
