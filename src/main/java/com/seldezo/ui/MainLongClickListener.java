/*
 * Long-click handler that asks the DetailsView to show its send-image menu for the main activity,
 * passing the pressed view. It always returns true, which consumes the long click.
 */
package com.seldezo.ui;

import android.view.View;

public final class MainLongClickListener implements View.OnLongClickListener {
   public final DetailsView owner;
   public final MainActivity activity;

   public MainLongClickListener(DetailsView owner, MainActivity activity) {
      this.owner = owner;
      this.activity = activity;
   }

   @Override
   public final boolean onLongClick(View view) {
      DetailsView details = this.owner;
      MainActivity mainActivity = this.activity;
      details.onSendImageMenu(mainActivity, view);
      return true;
   }
}
