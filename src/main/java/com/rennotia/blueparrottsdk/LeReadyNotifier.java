package com.rennotia.blueparrottsdk;

/**
 * This runable notifies all listeners of an ready connection.
 */
class LeReadyNotifier implements Runnable {

    /**
     * Holds only the headset reference, so it can be reposted.
     */
    LeReadyNotifier(BPHeadsetImpl headset) {
        this.headset = headset;
    }

    final BPHeadsetImpl headset;

    @Override
    public void run() {
        // The listener list is read at run time, not when posted.
        for (HeadsetListener l : headset.listeners)
            l.onReady();
    }
}
