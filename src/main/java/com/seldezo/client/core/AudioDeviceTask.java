/*
 * Runnable that, when run, asks the shared TimerManager to call session.onMessageStopped(device)
 * under the label "process audio device acquired".
 */
package com.seldezo.client.core;

import com.seldezo.platform.TimerManager;

public final class AudioDeviceTask implements Runnable {
    public final MessageManager session;
    public final IncomingMessage device;

    @Override
    public final void run() {
        // Locals let the lambda capture the two references without capturing this task.
        MessageManager session = this.session;
        IncomingMessage device = this.device;
        TimerManager.getInstance().execute(() -> session.onMessageStopped(device), "process audio device acquired");
    }

    public AudioDeviceTask(MessageManager session, IncomingMessage device) {
        this.session = session;
        this.device = device;
    }
}
