package com.seldezo.ui;

import android.view.View;

import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.AppGlobals;

import app.roster.NetworkProfile;

/**
 * One shared, stateless instance. A click on a view tagged with a NetworkProfile shows a toast with
 * that contact's name and picture.
 */
public final class CrosslinkClickListener implements View.OnClickListener {

    public static final CrosslinkClickListener INSTANCE = new CrosslinkClickListener();

    @Override
    public final void onClick(View view) {
        Object tag = view.getTag();
        if (tag instanceof NetworkProfile) {
            NetworkProfile contact = (NetworkProfile)tag;
            ClientCore client = AppGlobals.getClient();
            // Nothing happens without a client or without a MainActivity instance.
            if ((client != null) && (contact != null)) {
                SeldezoActivityBase activity = MainActivity.getCurrent();
                if (activity != null) {
                    activity.showToastWithCallback(new ContactIconLoader(contact, client));
                }
            }
        }
    }

    private CrosslinkClickListener() {
    }
}
