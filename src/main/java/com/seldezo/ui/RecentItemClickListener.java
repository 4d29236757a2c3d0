/*
 * Handles a tap in the recents list by looking up the contact at the row's id. A contact still
 * present in the contact list opens its details in the recents context. Otherwise, users who
 * aren't admins get the public profile for contact types 0 and 1, and every other case does
 * nothing.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

import com.seldezo.client.core.ClientCore;
import com.seldezo.core.ContentKind;

import app.roster.Contact;
public final class RecentItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final ClientCore client;

    public RecentItemClickListener(ClientCore clientCore, MainActivity mainActivity) {
        this.client = clientCore;
        this.activity = mainActivity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        ClientCore clientCore = this.client;
        MainActivity mainActivity = this.activity;
        // The adapter row id replaces the view position that was passed in.
        position = (int) id;
        Contact contactAt = ListViews.getContactAt(adapterView, position);
        if (contactAt != null) {
            if (clientCore.getContacts().findContact(contactAt) != null) {
                mainActivity.openContactDetails(contactAt, null, null, DetailsView.ContactMenuMode.NORMAL, ContentKind.Recents);
            } else if (!clientCore.isCurrentUserAdmin()) {
                int type = contactAt.getType();
                if (type == 0 || type == 1) {
                    MainActivity.openProfile(mainActivity, contactAt.getName(), type);
                }
            }
        }
    }
}
