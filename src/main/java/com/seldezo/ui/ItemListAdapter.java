/*
 * ListView adapter over a list of ListItem objects, where each item builds its own row view,
 * reports its view type and says whether it is enabled. Position lookups return null, -1 or false
 * for a missing list or an out-of-range position instead of throwing. An optional listener is
 * attached to the row view as visibility events when the view supports them; otherwise the
 * listener is called with the item on each bind.
 */
package com.seldezo.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.seldezo.ui.callbacks.ItemCallback;
import com.seldezo.ui.viewevents.ViewEventsHost;

import java.util.List;

public class ItemListAdapter extends BaseAdapter {
    public static final int DEFAULT_VIEW_TYPE = 0;

    /**
     * Each item's view type must lie from 0 to 19, within the count reported by getViewTypeCount,
     * for row recycling to work.
     */
    public interface ListItem {
        int getViewType();
        View createView(View convertView, ViewGroup parent);
        boolean isEnabled();
    }

    private ItemCallback<ListItem> listener;
    private List<ListItem> items = null;

    public boolean hasEnabledItem() {
        if (items == null) {
            return false;
        }
        for (int i = 0, n = items.size(); i < n; ++i) {
            ListItem item = items.get(i);
            if (item != null && item.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    public List<ListItem> getItems() {
        return items;
    }

    public void setListener(ItemCallback<ListItem> value) {
        listener = value;
    }

    /**
     * Stores the caller's list reference itself; notifyDataSetChanged must follow any change for
     * the ListView to redraw.
     */
    public void setItems(List<? extends ListItem> items) {
        this.items = (List<ListItem>)items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null && position >= 0 && position < items.size() ?
            items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they do not stay with an item when items move.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // For a bad position -1 is the list's ignore type, so such a view is never recycled.
        return items != null && position >= 0 && position < items.size() ?
            items.get(position).getViewType() :
            -1;
    }

    @Override
    public int getViewTypeCount() {
        return 20;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (items == null || position < 0 || position >= items.size()) {
            return null;
        }
        ListItem item = items.get(position);
        ItemCallback<ListItem> listener = this.listener;
        View view = item.createView(convertView, parent);
        if (listener != null) {
            // Views that host view events get the listener wrapped with the item in an
            // AdapterItemClick; other views trigger the listener at once, on every getView call.
            if (view instanceof ViewEventsHost) {
                AdapterItemClick click = new AdapterItemClick(listener, item);
                ((ViewEventsHost)view).setVisibilityEvents(click);
            } else {
                listener.accept(item);
            }
        }
        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return items != null && position >= 0 && position < items.size() ?
            items.get(position).isEnabled() :
            false;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
