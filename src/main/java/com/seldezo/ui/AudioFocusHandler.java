/*
 * Base class that creates one AudioManager focus-change listener in its constructor. Each focus
 * change is forwarded to the subclass's onAudioFocusChanged, and getFocusListener returns that
 * same instance to pass to AudioManager.
 */
package com.seldezo.ui;

import android.media.AudioManager;

public abstract class AudioFocusHandler {
   private AudioManager.OnAudioFocusChangeListener focusListener;

   public AudioFocusHandler() {
      this.focusListener = new AudioManager.OnAudioFocusChangeListener() {
         @Override
         public void onAudioFocusChange(int focus) {
            onAudioFocusChanged(focus);
         }
      };
   }

   public abstract void onAudioFocusChanged(int focusChange);

   public AudioManager.OnAudioFocusChangeListener getFocusListener() {
      return this.focusListener;
   }
}
