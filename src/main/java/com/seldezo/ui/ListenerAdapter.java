/*
 * Connects session timer events to an ActivityTransitionTimer: onTimer hands the event to
 * EventDispatcher with this adapter, and handleTimer passes the id on to the target's
 * onTimerFired.
 */
package com.seldezo.ui;

import com.seldezo.core.EventDispatcher;
import com.seldezo.core.Session;

public final class ListenerAdapter implements Session.Listener {
    public final ActivityTransitionTimer target;

    public ListenerAdapter(ActivityTransitionTimer activityTransitionTimer) {
        this.target = activityTransitionTimer;
    }

    @Override
    public final void handleTimer(long id) {
        this.target.onTimerFired(id);
    }

    @Override
    public void onTimer(long id) {
        EventDispatcher.dispatch(this, id);
    }
}
