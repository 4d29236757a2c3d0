/*
 * Background task that, when run, gets the recorder's listener list and reports the recorder's
 * current outputRate to each listener through onProgress.
 */
package com.seldezo.platform.audio;

import app.device.BackgroundTask;

import java.util.ArrayList;

class PrepareRecordTask extends BackgroundTask {
    final WearableRecorder owner;
    PrepareRecordTask(WearableRecorder owner, String title) {
        super(title);
        this.owner = owner;
    }

    @Override
    protected void doWork() {
        ArrayList<AudioEventListener> listeners = owner.copyListeners();
        for (AudioEventListener listener : listeners) {
            listener.onProgress(owner.outputRate);
        }
    }
}
