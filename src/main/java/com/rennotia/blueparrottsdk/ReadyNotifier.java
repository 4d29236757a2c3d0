package com.rennotia.blueparrottsdk;

/**
 * This runable notifies all listeners of the new connection state.
 */
class ReadyNotifier implements Runnable {

    /**
     * Holds only the headset, so one instance can be posted repeatedly.
     */
    ReadyNotifier(BPHeadsetImpl headset) {
        this.headset = headset;
    }

    final BPHeadsetImpl headset;

    @Override
    public void run() {
        // Listeners get state 1, read from the list at run time.
        for (HeadsetListener l : headset.listeners)
            l.onConnectionStateChanged(1);


    }
}
