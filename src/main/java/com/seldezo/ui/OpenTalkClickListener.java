/*
 * Shared click listener that opens the contact stored in the clicked view's tag in the current
 * main activity. It starts in history mode when the contact's badge count is above zero, otherwise
 * in normal mode.
 */
package com.seldezo.ui;

import android.view.View;

import app.roster.Contact;

public final class OpenTalkClickListener implements View.OnClickListener {
    private OpenTalkClickListener() {
    }

    @Override
    public final void onClick(View view) {
        int i = RecentItemView.UNSET_TYPE;
        Contact contact = (Contact) view.getTag();
        if (contact != null) {
            MainActivity activity = MainActivity.getCurrent();
            if (activity != null) {
                activity.openContact(contact, null, null, contact.getBadge().getCount() > 0 ? DetailsView.ContactMenuMode.HISTORY : DetailsView.ContactMenuMode.NORMAL);
            }
        }
    }

    /**
     * Holds no state, so this single instance serves every view, and the private constructor keeps
     * it the only one.
     */
    public static final OpenTalkClickListener INSTANCE = new OpenTalkClickListener();
}
