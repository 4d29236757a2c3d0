/*
 * Animation listener that runs a supplied Runnable when the animation ends and does nothing on
 * start or repeat.
 */
package com.seldezo.ui;

import android.view.animation.Animation;

class SlidingAnimationListener implements Animation.AnimationListener {
   final Runnable endAction;

   SlidingAnimationListener(SlidingFrameLayout layout, Runnable endAction) {
      this.endAction = endAction;
   }

   @Override
   public void onAnimationEnd(Animation animation) {
      // Runs on every end callback, so reusing this listener runs endAction again.
      this.endAction.run();
   }

   @Override
   public void onAnimationRepeat(Animation animation) {
   }

   @Override
   public void onAnimationStart(Animation animation) {
   }
}
