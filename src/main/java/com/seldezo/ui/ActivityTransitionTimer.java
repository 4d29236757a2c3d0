/*
 * Singleton that turns pause and resume calls into a delayed inactive signal and an immediate
 * active one. onPause schedules a single TimerManager task and keeps its id in timer; onResume
 * zeroes that id, so onTimerFired acts only when the firing id still matches. A matching fire sets
 * active and tells listeners onInactive on the UI runner; the next onResume clears active and
 * calls onActive. ignoreNextTransition makes the next onPause do nothing.
 */
package com.seldezo.ui;

import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.TimerManager;

import app.session.LongValue;

import java.util.ArrayList;
import java.util.Iterator;

public final class ActivityTransitionTimer {
   private static final ActivityTransitionTimer INSTANCE = new ActivityTransitionTimer();
   /**
    * Set by a matching timer fire and cleared by onResume; isInactive returns this flag.
    */
   private boolean active;
   private boolean ignoreNextPause;
   private final ArrayList<ActivityTransitionListener> listeners = new ArrayList<>();
   /**
    * Id of the pending timer, 0 when none; also the lock for reading and writing that id.
    */
   private final LongValue timer = new LongValue();

   public static ActivityTransitionTimer getInstance() {
      return INSTANCE;
   }

   public static void notifyPaused(ActivityTransitionTimer owner) {
      Iterator<ActivityTransitionListener> iterator = owner.listeners.iterator();

      while (iterator.hasNext()) {
         iterator.next().onInactive();
      }
   }

   public void addListener(ActivityTransitionListener listener) {
      if (!this.listeners.contains(listener)) {
         this.listeners.add(listener);
      }
   }

   public boolean isInactive() {
      return this.active;
   }

   public void onTimerFired(long timerId) {
      synchronized (this.timer) {
         // Stale ids are dropped: a pause schedules id N, a resume one second later sets 0, and N
         // firing afterwards fails this check.
         if (this.timer.getValue() != timerId) {
            return;
         }

         this.timer.setValue(0L);
      }

      this.active = true;
      Runnable notifier = new Runnable() {
         @Override
         public void run() {
            ActivityTransitionTimer.notifyPaused(ActivityTransitionTimer.this);
         }
      };
      AppGlobals.getUiRunner().submitDelayed(notifier, 0);
   }

   public void ignoreNextTransition() {
      this.ignoreNextPause = true;
   }

   public void onPause() {
      if (this.ignoreNextPause) {
         this.ignoreNextPause = false;
      } else {
         synchronized (this.timer) {
            // A pause while a timer is pending keeps the first deadline rather than starting a
            // second timer.
            if (this.timer.getValue() > 0L) {
               return;
            }

            // Fires after two seconds unless an activity resumes first
            LongValue timerValue = this.timer;
            TimerManager timerManager = TimerManager.getInstance();
            ListenerAdapter callback = new ListenerAdapter(this);
            timerValue.setValue(timerManager.scheduleTask(2000L, 0L, callback, "activity transition timer"));
         }
      }
   }

   public void onResume() {
      if (this.active) {
         this.active = false;
         Iterator<ActivityTransitionListener> iterator = this.listeners.iterator();

         while (iterator.hasNext()) {
            iterator.next().onActive();
         }
      }

      synchronized (this.timer) {
         if (this.timer.getValue() != 0L) {
            TimerManager.getInstance().isPending(this.timer.getValue());
            this.timer.setValue(0L);
         }
      }
   }
}
