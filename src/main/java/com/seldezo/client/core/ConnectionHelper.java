/*
 * Holds two static hooks, update and reset, whose bodies do nothing.
 */
package com.seldezo.client.core;

public final class ConnectionHelper {

    public static void update(Callback info, boolean value) {
    }

    public static void reset(Callback info) {
    }

}
