package com.seldezo.ui;

import android.view.View;

import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.AppGlobals;

import app.roster.NetworkInfo2;

/**
 * One shared, stateless instance. A click on a view tagged with a NetworkInfo2 shows a toast with
 * that contact's name and picture.
 */
public final class ContactClickListener3 implements View.OnClickListener {

    public static final ContactClickListener3 INSTANCE = new ContactClickListener3();

    @Override
    public final void onClick(View view) {
        Object tag = view.getTag();
        if (tag instanceof NetworkInfo2) {
            NetworkInfo2 contact = (NetworkInfo2)tag;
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

    private ContactClickListener3() {
    }
}
