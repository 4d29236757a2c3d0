/*
 * Puts a new item list into a list view while the dispatcher is still active, showing the
 * empty-state text only for an empty result outside a search. The old rows are reset after the
 * swap. Unless the position is kept, the given index is saved into the view's instance state
 * before the adapter update and restored after it.
 */
package com.seldezo.ui;

import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.seldezo.ui.dispatch.Dispatcher;

import java.util.List;

public final class EmptyAwareListUpdater implements Runnable {
    public EmptyAwareListUpdater(Dispatcher loader,
                          ItemListAdapter adapter,
                          List items,
                          ListViewEx listView,
                          TextView emptyView,
                          boolean searching,
                          boolean keepPosition,
                          int selectedPosition,
                          boolean replaceAdapter) {
        this.loader = loader;
        this.adapter = adapter;
        this.items = items;
        this.listView = listView;
        this.emptyView = emptyView;
        this.searching = searching;
        this.keepPosition = keepPosition;
        this.selectedPosition = selectedPosition;
        this.replaceAdapter = replaceAdapter;
    }

    public final Dispatcher loader;
    public final ItemListAdapter adapter;
    public final List items;
    public final ListViewEx listView;
    public final TextView emptyView;
    public final boolean searching;
    public final boolean keepPosition;
    public final int selectedPosition;
    public final boolean replaceAdapter;

    @Override
    public void run() {
        Dispatcher loader = this.loader;
        ItemListAdapter adapter = this.adapter;
        List items = this.items;
        ListViewEx listView = this.listView;
        TextView emptyView = this.emptyView;
        boolean searching = this.searching;
        boolean keepPosition = this.keepPosition;
        int selectedPosition = this.selectedPosition;
        boolean replaceAdapter = this.replaceAdapter;

        // An inactive dispatcher means no change at all, not even to the adapter.
        if (!loader.isActive()) {
            return;
        }

        // The replaced rows are captured before setItems and reset once the new list is in place.
        List<ItemListAdapter.ListItem> oldItems = adapter.getItems();
        adapter.setItems(items);
        ContactRow.resetAll(oldItems);
        // items must be non-null, since isEmpty is called on it unconditionally.
        boolean empty = items.isEmpty();
        listView.setVisibility(View.VISIBLE);
        if (emptyView != null) {
            // Visible only when empty and not searching. For example, 0 items while searching
            // hides it, and 3 items always hide it.
            emptyView.setVisibility((empty && !searching) ? View.VISIBLE : View.GONE);
        }

        Parcelable position = null;
        if (!keepPosition) {
            // The index goes in as both position and id so the state saved next carries it. Both
            // are cleared before the adapter changes.
            listView.setCheaterSelectedItemPosition(selectedPosition);
            listView.setCheaterSelectedItemId(selectedPosition);
            position = listView.onSaveInstanceState();
            listView.clearCheaterSelectedPosition();
            listView.clearCheaterSelectedId();
        }

        // A new adapter rebinds the view; otherwise the current binding is notified of the changed
        // data.
        if (replaceAdapter) {
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Restored after the data update so the selection lands on the new items.
        if (position != null) {
            listView.onRestoreInstanceState(position);
        }

        // Focusable only when some item is enabled.
        listView.setFocusable(adapter.hasEnabledItem());
    }
}
