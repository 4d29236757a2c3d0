/*
 * Removes from FindChannelActivity's result list the first channel row whose name matches the
 * event payload, then refreshes the adapter.
 */
package com.seldezo.ui;

import app.events.Event;
import app.roster.Contact;
import java.util.List;

public final class RemoveChannelRunnable
implements Runnable {
    public final FindChannelActivity activity;
    public final Event query;

    @Override
    public final void run() {
        FindChannelActivity findChannelActivity = this.activity;
        Event event = this.query;
        // If there is no dialog, list view, adapter or item list, the run ends without doing
        // anything.
        if (!findChannelActivity.hasDialog()) return;
        ListViewEx listViewEx = findChannelActivity.listView;
        if (listViewEx == null) return;
        ItemListAdapter adapter = ListViews.getBaseAdapter(listViewEx);
        if (adapter == null) return;
        List<ItemListAdapter.ListItem> items = adapter.getItems();
        if (items == null) return;
        // Only rows whose contact has type 1 can match. Returning after the first removal keeps
        // the loop from running on over shifted indexes.
        for (int n10 = 0; n10 < items.size(); ++n10) {
            Contact contact = ((ContactRow)items.get(n10)).contact;
            if (contact != null && contact.getType() == 1 && contact.hasName((String)event.getPayload())) {
                items.remove(n10);
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    public RemoveChannelRunnable(FindChannelActivity activity, Event query) {
        this.activity = activity;
        this.query = query;
    }
}
