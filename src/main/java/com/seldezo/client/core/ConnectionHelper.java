package com.seldezo.client.core;

public final class ConnectionHelper {

    /**
     * Both methods are empty, so calls leave info unchanged.
     */
    public static void update(ConnectionInfo info, boolean value) {
    }

    public static void reset(ConnectionInfo info) {
    }

}
