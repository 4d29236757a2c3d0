/*
 * Static notification entry points that take a state listener with either a boolean flag or a
 * count value.
 */
package com.seldezo.client.core;

public final class ConnectionNotifier {

    public static void notifyEnabled(StateListener listener, final boolean value) {
    }

    public static void notifyCount(StateListener listener, final int value) {
    }
}
