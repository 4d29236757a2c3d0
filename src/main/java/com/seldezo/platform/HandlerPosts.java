package com.seldezo.platform;

/**
 * Holds only static members and keeps no state.
 */
public final class HandlerPosts {

    /**
     * Runs a callback that HandlerTimer hands to owner's postToUi. HandlerTimer already delivers
     * it on its looper, so it runs on the calling thread.
     */
    public static void post(BleEventSink owner, Runnable task) {
        if (task != null) {
            task.run();
        }
    }

}
