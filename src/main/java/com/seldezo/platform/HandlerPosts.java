package com.seldezo.platform;

/**
 * Holds only static members and keeps no state.
 */
public final class HandlerPosts {

    public static void post(BleEventSink owner, Runnable task) {
        // Does nothing
    }

}
