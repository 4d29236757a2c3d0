/*
 * Puts a freshly built item list into a list view, but only while the dispatcher is still active.
 * It swaps the adapter's items, resets the rows it replaced, shows the list and sets the
 * empty-state text. Unless asked to keep its position, it moves the selection to a given index by
 * saving the view's instance state around the adapter update and restoring it afterwards.
 */
package com.seldezo.ui;

import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.seldezo.ui.dispatch.Dispatcher;

import java.util.List;

public final class ContactListUpdater implements Runnable {

    public ContactListUpdater(Dispatcher loader,
                       ItemListAdapter adapter,
                       List items,
                       ListViewEx list,
                       TextView emptyView,
                       boolean searching,
                       String filterOn,
                       boolean loading,
                       boolean keepPosition,
                       int pos,
                       boolean adapterChange) {
        this.loader = loader;
        this.adapter = adapter;
        this.items = items;
        this.listView = list;
        this.emptyView = emptyView;
        this.searching = searching;
        this.filterText = filterOn;
        this.loading = loading;
        this.keepPosition = keepPosition;
        this.selectedPosition = pos;
        this.replaceAdapter = adapterChange;
    }

    public final Dispatcher loader;
    public final ItemListAdapter adapter;
    public final List items;
    public final ListViewEx listView;
    public final TextView emptyView;
    public final boolean searching;
    public final String filterText;
    public final boolean loading;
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
        String filterText = this.filterText;
        boolean loading = this.loading;
        boolean keepPosition = this.keepPosition;
        int selectedPosition = this.selectedPosition;
        boolean replaceAdapter = this.replaceAdapter;

        // An inactive dispatcher leaves everything untouched, including the adapter's items.
        if (!loader.isActive()) {
            return;
        }

        // The previous rows are captured before setItems replaces them, then reset.
        List<ItemListAdapter.ListItem> oldItems = adapter.getItems();
        adapter.setItems(items);
        ContactRow.resetAll(oldItems);
        listView.setVisibility(View.VISIBLE);
        if (emptyView != null) {
            // The empty text is hidden while searching, loading or filtering (any non-null filter,
            // even an empty one). Otherwise it is shown, whether or not the new list is empty.
            emptyView.setVisibility((searching || (filterText != null) || loading) ? View.GONE : View.VISIBLE);
        }

        Parcelable position = null;
        // The selected index is set as both position and id, the view state is saved with it, then
        // both are cleared. The saved state thus carries that selection into the restore below.
        if (!keepPosition) {
            listView.setCheaterSelectedItemPosition(selectedPosition);
            listView.setCheaterSelectedItemId(selectedPosition);
            position = listView.onSaveInstanceState();
            listView.clearCheaterSelectedPosition();
            listView.clearCheaterSelectedId();
        }

        // replaceAdapter rebinds the view; otherwise the existing binding is told its data
        // changed.
        if (replaceAdapter) {
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Restored only after the adapter holds the new items, so the saved selection applies to
        // them.
        if (position != null) {
            listView.onRestoreInstanceState(position);
        }

        // The list takes focus only if at least one item is enabled.
        listView.setFocusable(adapter.hasEnabledItem());
    }
}
