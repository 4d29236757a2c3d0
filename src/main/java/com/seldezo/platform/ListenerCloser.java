/*
 * Stateless shared Transform that calls onReady on each Transport Listener it is applied to and
 * returns null. The private constructor leaves INSTANCE as the only instance.
 */
package com.seldezo.platform;

import app.device.Transform;

import com.seldezo.core.bluetooth.Transport.Listener;

public final class ListenerCloser implements Transform {
    public static final ListenerCloser INSTANCE = new ListenerCloser();

    @Override
    public final Object apply(Object listener) {
        ((Listener) listener).onReady();
        return null;
    }

    private ListenerCloser() {
    }

}
