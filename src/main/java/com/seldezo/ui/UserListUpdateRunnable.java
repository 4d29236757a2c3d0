/*
 * Delivers a finished user list load to the list activity. It counts off one pending refresh and,
 * while hasDialog() is true, shows the rows and keeps the cancel button for any refreshes still
 * running.
 */
package com.seldezo.ui;

import android.view.View;

import java.util.List;

public final class UserListUpdateRunnable implements Runnable {
    public final UserListActivity.UserListTask activity;
    public final List users;

    public UserListUpdateRunnable(UserListActivity.UserListTask activity, List users) {
        this.activity = activity;
        this.users = users;
    }

    @Override
    public final void run() {
        // refreshCount is lowered even when the activity no longer passes hasDialog(), so the
        // count keeps step with finished loads.
        activity.activity.refreshCount--;
        if (activity.activity.hasDialog()) {
            ItemListAdapter adapter = activity.activity.adapter;
            if (adapter != null) {
                adapter.setItems(users);
                adapter.notifyDataSetChanged();
            } else {
                adapter = new ItemListAdapter();
                adapter.setItems(users);
                activity.activity.setListAdapter(adapter);
            }
            // An empty or null list hides the list view and shows the empty text instead.
            activity.activity.getListView().setVisibility(users != null && !users.isEmpty() ? View.VISIBLE : View.GONE);
            activity.activity.emptyTextView.setVisibility(users != null && !users.isEmpty() ? View.GONE : View.VISIBLE);
            // The cancel button stays while other refreshes are in flight, e.g. two started and
            // one finished leave a count of 1 and the button shown.
            activity.activity.setToolbarCancel(activity.activity.refreshCount > 0);
        }
    }
}
