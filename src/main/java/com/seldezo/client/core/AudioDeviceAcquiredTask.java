package com.seldezo.client.core;

import com.seldezo.platform.TimerManager;

public final class AudioDeviceAcquiredTask implements Runnable {
    public final MessageManager manager;

    public final IncomingMessage device;

    public AudioDeviceAcquiredTask(MessageManager messageManager, IncomingMessage incomingMessage) {
        this.manager = messageManager;
        this.device = incomingMessage;
    }

    @Override
    public final void run() {
        MessageManager messageManager = this.manager;
        IncomingMessage incomingMessage = this.device;
        // The work is handed to TimerManager under the given label instead of running here, using
        // the captured manager and message.
        TimerManager.getInstance().execute(() -> messageManager.onAudioDeviceAcquired(incomingMessage), "process audio device acquired");
    }
}
