package com.seldezo.ui;

import android.view.View;

import app.roster.Contact;

public final class ContactCounterClickListener implements View.OnClickListener {
   public final ContactRow owner;

   public ContactCounterClickListener(ContactRow owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(View view) {
      ContactRow item = this.owner;
      MainActivity activity = MainActivity.getCurrent();
      // The clicked view's tag must hold the contact.
      Contact contact = (Contact)view.getTag();
      boolean historyOpen;
      if (activity != null) {
         historyOpen = activity.isHistoryOpenFor(contact);
         // History is opened only when it is not already showing for this contact.
         if (!historyOpen) {
            activity.openContact(contact, null, null, DetailsView.ContactMenuMode.HISTORY);
         }
      } else {
         historyOpen = false;
      }

      // In talk-screen mode the contact is selected. The exception is when history was not already
      // open and the client setting is enabled.
      if (item.viewMode == ContactRow.ContactViewMode.TALK_SCREEN) {
         if (!historyOpen) {
            SeldezoBaseApplication.getInstance();
            if (SeldezoClientHelper.getClient().isSettingEnabled()) {
               return;
            }
         }

         SeldezoBaseApplication.getInstance();
         SeldezoClientHelper.getClient().selectContact(contact);
      }

   }
}
