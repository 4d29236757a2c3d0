/*
 * Session timer listener: onTimer hands each tick value, with this listener, to
 * EventDispatcher.dispatch, and handleTimer passes the value on to Svc.onStayAwakeTimeout.
 */
package com.seldezo.ui;

import com.seldezo.core.EventDispatcher;
import com.seldezo.core.Session;

public final class SvcTickListener implements Session.Listener {
    public final Svc svc;

    public SvcTickListener(Svc svc) {
        this.svc = svc;
    }

    @Override
    public final void handleTimer(long paramLong) {
        svc.onStayAwakeTimeout(paramLong);
    }

    @Override
    public void onTimer(long paramLong) {
        EventDispatcher.dispatch(this, paramLong);
    }
}
