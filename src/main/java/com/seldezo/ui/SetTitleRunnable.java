package com.seldezo.ui;

import app.roster.Channel2;

public final class SetTitleRunnable implements Runnable {
   public final Channel2 profile;
   public final String text;
   @Override
   public final void run() {
      Channel2 profile = this.profile;
      // The title is applied first, then the profile is marked not dirty.
      profile.setTitle(this.text);
      profile.setDirty(false);
   }

   public SetTitleRunnable(Channel2 profile, String text) {
      this.profile = profile;
      this.text = text;
   }
}
