/*
 * Base for an audio capture source: subclasses configure the format and control capture, while
 * this class keeps the listener list. Every access to the list locks on the list itself, and
 * subclasses get a copy so they can iterate without holding that lock.
 */
package com.seldezo.platform.audio;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class AudioListenerRegistry {
    private final ArrayList<AudioEventListener> listeners = new ArrayList<>();

    public abstract boolean configure(int sampleRate, int frameSize, boolean noiseSuppression, boolean echoCancellation, boolean gainControl);

    public abstract int getBufferSize();

    public abstract int getChannelCount();

    public abstract boolean isActive();

    public abstract void startCapture();

    public abstract void stopCapture();

    public void addListener(AudioEventListener listener) {
        // Membership is by identity (==): adding the same listener twice keeps one entry, while a
        // distinct but equal object is still added.
        synchronized (this.listeners) {
            Iterator<AudioEventListener> it = this.listeners.iterator();
            boolean search = true;
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (it.next() == listener) {
                    search = false;
                    break;
                }
            }
            if (search) {
                this.listeners.add(listener);
            }
        }
    }

    protected ArrayList<AudioEventListener> copyListeners() {
        ArrayList<AudioEventListener> arrayList;
        synchronized (this.listeners) {
            // The snapshot is taken under the lock, so later adds or clears do not change it.
            arrayList = new ArrayList<>(this.listeners);
        }
        return arrayList;
    }

    protected void clearListeners() {
        synchronized (this.listeners) {
            this.listeners.clear();
        }
    }
}
