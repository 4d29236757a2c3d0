package com.seldezo.core;

import java.io.IOException;

import org.json.JSONException;

import app.device.TaskExecutor;

 @SuppressWarnings({"RedundantSuppression", "unused"})
 public interface Session
{
    // Retries and the rounds of a repeating timer call onTimerTick; a one-shot timer's firing
    // calls onTimerDone, and onTimerTick too when it had no retries. A listener may write them as
    // onTimer, and as handleTimer or onTimerFired, instead.
    public static interface Listener {
        default void onTimerTick(long id) {
            onTimer(id);
        }
        default void onTimerDone(long id) {
            handleTimer(id);
            onTimerFired(id);
        }
        default void onTimer(long id) {
        }
        default void handleTimer(long id) {
        }
        default void onTimerFired(long id) {
        }
    }

    /**
     * Timer listener written with onTimerFired for the timer's firing and onTimerEvent for its
     * ticks.
     */
    public static interface Timer extends Listener {
        default void onTimerEvent(long id) {
        }
        @Override
        default void onTimerTick(long id) {
            onTimerEvent(id);
        }
    }

    // Listener that holds a value; onTimer forwards the timer id to EventDispatcher, and
    // handleTimer is left to subclasses.
    public static abstract class Wrapper<T> implements Session.Listener
    {
        public Wrapper(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        private final T value;

        @Override
        public void onTimer(long id) {
            EventDispatcher.dispatch(this, id);
        }
    }

    public static void onTimerEvent(Session.Listener listener, long id) {
        EventDispatcher.dispatch(listener, id);
    }

    public interface Action
    {
        /**
         * May throw checked IO and JSON errors; execute takes such an action together with a
         * description.
         */
        void run() throws IOException, JSONException;
    }

    void setStatus(String value);
    TaskExecutor getState();

    long getLastConnectTime();

    void connect();

    void disconnect();

    void setUserName(String value);

    void execute(Action action, String description);
    // scheduleTask takes a delay and an interval, scheduleCall a single time; both return a long
    // id of the kind isPending takes.
    long scheduleTask(long delay, long interval, Session.Listener listener, String description);
    long scheduleCall(long time, Session.Listener listener, String description);

    boolean isPending(long id);
    // Stops the timer with this id, as isPending does.
    boolean cancelTask(long id);
    void start();
    void stop();
}
