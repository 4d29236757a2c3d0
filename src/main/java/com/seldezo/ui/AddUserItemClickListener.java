/*
 * Handles taps on the add-user search results. It fetches the tapped row from the list's adapter
 * and, when that row holds a user, opens the profile screen in add mode and waits for its result.
 * Any other row, or a list with no adapter, is ignored.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.seldezo.client.core.analytics.AnalyticsEvent;

import app.roster.Contact;
import app.roster.User;
import app.cache.ContactBase;

import org.json.JSONObject;

public final class AddUserItemClickListener implements AdapterView.OnItemClickListener {
    public AddUserItemClickListener(AddUserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        AddUserActivity activity = this.activity;
        ItemListAdapter adapter = ListViews.getBaseAdapter(parent);
        if (adapter != null) {
            // The row is fetched by the id argument cast to int, not by position, so the adapter's
            // item ids must match its indexes.
            Object item = adapter.getItem((int) id);
            if (item instanceof ContactRow) {
                Contact contact = ((ContactRow) item).contact;
                // Only users found by the search open the profile screen
                if (contact instanceof User) {
                    Intent intent = new Intent(activity, ProfileActivity.class);
                    intent.putExtra("type", ProfileActivity.ProfileType.ADD.toString());
                    intent.putExtra("contact_name", contact.getName());
                    intent.putExtra("contact_type", contact.getType());
                    intent.putExtra("context", AnalyticsEvent.ChannelSource.SEARCH_USER);
                    ContactBase profile = contact.getProfile();
                    // The profile extra is only added when a profile exists, and its value is null
                    // when toJson returns null.
                    if (profile != null) {
                        JSONObject json = profile.toJson();
                        intent.putExtra("contact_profile", json != null ? json.toString() : null);
                    }
                    // Request code 11 is the value the activity's result handling receives for
                    // this launch.
                    activity.startActivityForResult(intent, 11);
                }
            }
        }
    }

    public final AddUserActivity activity;
}
