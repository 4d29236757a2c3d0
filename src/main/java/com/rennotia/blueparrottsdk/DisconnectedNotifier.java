package com.rennotia.blueparrottsdk;

/**
 * This runable notifies all listeners of the new connection state.
 */
class DisconnectedNotifier implements Runnable {

    /**
     * Keeps no state beyond the headset, so repeated posts report the same value.
     */
    DisconnectedNotifier(BPHeadsetImpl headset) {
        this.headset = headset;
    }

    final BPHeadsetImpl headset;

    @Override
    public void run() {
        // Every listener receives state 1, read from the list at run time.
        for (HeadsetListener l : headset.listeners)
            l.onConnectionStateChanged(1);
    }
}
