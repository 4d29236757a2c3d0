/*
 * Function0 condition that is true only when the controller's client is signed in, the current
 * user is not an admin, and the show-contact-requests setting is on.
 */
package com.seldezo.ui;

import com.seldezo.platform.AppGlobals;

import kotlin.jvm.functions.Function0;

public final class ShowConditionCheck implements Function0 {
   public final ContactListController owner;

   @Override
   public final Object invoke() {
      ContactListController owner = this.owner;
      return !owner.client.isCurrentUserAdmin() && owner.client.isSignedIn()
         && AppGlobals.getConfig().getShowContactRequests().getValue();
   }

   public ShowConditionCheck(ContactListController owner) {
      this.owner = owner;
   }
}
