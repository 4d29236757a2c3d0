package com.seldezo.core;

/**
 * Static helper; Session.Wrapper.onTimer forwards timer ids here.
 */
@SuppressWarnings({"RedundantSuppression"})
public final class EventDispatcher
{
    public static void dispatch(Session.Listener listener, long id) {
    }
}
