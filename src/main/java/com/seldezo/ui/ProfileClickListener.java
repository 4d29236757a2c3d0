/*
 * On click, starts the intent that the application instance returns for this profile activity,
 * using that activity to start it.
 */
package com.seldezo.ui;

import android.view.View;

public final class ProfileClickListener implements View.OnClickListener {
   public final ProfileActivity activity;

   @Override
   public final void onClick(View view) {
      SeldezoActivityBase activity = this.activity;
      activity.startActivity(SeldezoBaseApplication.getInstance().getActivityIntent(activity));
   }

   public ProfileClickListener(ProfileActivity activity) {
      this.activity = activity;
   }

}
