/*
 * A click handler that logs the button press and shows the overlay presenter for the contact
 * currently selected in the details panel's client.
 */
package com.seldezo.ui;

import android.view.View;

import app.roster.Contact;
import com.seldezo.platform.App;
import com.seldezo.ui.overlay.OverlayManager;

public final class XoloButtonListener implements View.OnClickListener {
    public final DetailsView panel;

    public final MainActivity activity;

    public XoloButtonListener(DetailsView panel, MainActivity activity) {
        this.panel = panel;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        DetailsView panel = this.panel;
        MainActivity activity = this.activity;
        App.getCoreSettings().log("(XOLO) button pressed");
        // The contact is read at click time, so it follows the selection when the button is
        // tapped, not when the listener was built.
        Contact contact = panel.client.getSelection().getContact();
        OverlayManager.Companion.getPresenter().show(activity, contact);
    }
}
