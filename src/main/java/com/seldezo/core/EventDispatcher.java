package com.seldezo.core;

/**
 * Static helper; Session.Wrapper.onTimer forwards timer ids here.
 */
@SuppressWarnings({"RedundantSuppression"})
public final class EventDispatcher
{
    public static void dispatch(Session.Listener listener, long id) {
    }

    public static void onTimerTick(Session.Listener listener, long id) {
        dispatch(listener, id);
    }

    /**
     * A timer listener written with onTick (or onTimeout) for the timer's firing and onCancel (or
     * onTimerEvent) for its ticks.
     */
    public interface Listener extends Session.Listener {
        default void onTick(long id) {
        }

        default void onTimeout(long id) {
        }

        default void onCancel(long id) {
        }

        default void onTimerEvent(long id) {
        }

        @Override
        default void onTimerDone(long id) {
            onTick(id);
            onTimeout(id);
        }

        @Override
        default void onTimerTick(long id) {
            onCancel(id);
            onTimerEvent(id);
        }
    }
}
