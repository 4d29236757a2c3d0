/*
 * Opens the profile of the contact stored in a clicked view's tag. It keeps no state, so one
 * shared instance serves every view.
 */
package com.seldezo.ui;

import android.app.Activity;
import android.view.View;

import app.roster.Contact;

public final class ContactClickListener implements View.OnClickListener {
    
    public static final ContactClickListener INSTANCE = new ContactClickListener();

    @Override
    public final void onClick(View clickedView) {
        // When no activity is found for the view, the click does nothing.
        Activity activity = ListViews.getActivity(clickedView);
        if (activity != null) {
            // The tag must hold a Contact, or the cast fails.
            Contact item = (Contact)clickedView.getTag();
            MainActivity.openContactProfile(activity, item);
        }
    }

    private ContactClickListener() {
    }
}
