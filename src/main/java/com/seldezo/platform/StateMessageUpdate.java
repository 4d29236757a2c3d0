/*
 * Transform carrying a flag and a message, which it delivers to each Transport Listener through
 * onMessage before returning null. An argument that is not a Listener raises ClassCastException.
 */
package com.seldezo.platform;

import app.device.Transform;

import com.seldezo.core.bluetooth.Transport.Listener;

public final class StateMessageUpdate implements Transform {
    public final boolean flag;
    public final String message;

    @Override
    public final Object apply(Object listener) {
        boolean flag_ = this.flag;
        String message_ = this.message;
        Listener listener_ = (Listener) listener;
        listener_.onMessage(flag_, message_);
        return null;
    }

    public StateMessageUpdate(boolean flag, String message) {
        this.flag = flag;
        this.message = message;
    }

}
