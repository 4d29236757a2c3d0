/*
 * When run, sets the stored text as the channel's title and only then clears the channel's dirty
 * flag.
 */
package com.seldezo.ui;

import app.roster.ChannelWithSettings;

public final class SetTitleRunnable implements Runnable {
   public final ChannelWithSettings profile;
   public final String text;
   @Override
   public final void run() {
      ChannelWithSettings profile = this.profile;
      profile.setTitle(this.text);
      profile.setDirty(false);
   }

   public SetTitleRunnable(ChannelWithSettings profile, String text) {
      this.profile = profile;
      this.text = text;
   }
}
