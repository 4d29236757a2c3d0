/*
 * Shared click handler for history rows. It reads the Contact stored as the clicked view's tag and
 * opens it in the current MainActivity in HISTORY menu mode.
 */
package com.seldezo.ui;

import android.view.View;

import app.roster.Contact;

public final class HistoryContactClickListener implements View.OnClickListener {
   public static final HistoryContactClickListener INSTANCE = new HistoryContactClickListener();

   @Override
   public final void onClick(View view) {
      Contact contact = (Contact) view.getTag();
      // A view without a contact tag, or no current MainActivity, makes the click do nothing.
      if (contact != null) {
         MainActivity mainActivity = MainActivity.getCurrent();
         if (mainActivity != null) {
            mainActivity.openContact(contact, null, null, DetailsView.ContactMenuMode.HISTORY);
         }
      }
   }

   private HistoryContactClickListener() {
   }
}
