/*
 * Transform that calls onError on the Transport.Listener it is applied to, passing the stored flag
 * and message, and returns null.
 */
package com.seldezo.platform;

import com.seldezo.core.bluetooth.Transport;

import app.device.Transform;

public final class BoolStringApplier implements Transform {
    public final boolean flag;
    public final String message;

    @Override
    public final Object apply(Object arg) {
        ((Transport.Listener)arg).onError(flag, message);
        return null;
    }

    public BoolStringApplier(boolean flag, String message) {
        this.flag = flag;
        this.message = message;
    }
}
