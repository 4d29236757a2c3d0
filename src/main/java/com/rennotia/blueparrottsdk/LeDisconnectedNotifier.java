package com.rennotia.blueparrottsdk;

/**
 * This runable notifies all listeners of a disconnected connection.
 *
 */
class LeDisconnectedNotifier implements Runnable {

    /**
     * Keeps only the headset, so repeated posts are harmless.
     */
    LeDisconnectedNotifier(BPHeadsetImpl headset) {
        this.headset = headset;
    }

    final BPHeadsetImpl headset;

    @Override
    public void run() {

        // Listeners removed before this runs are not called.
        for (HeadsetListener l : headset.listeners)
            l.onDisconnected();
    }
}
