/*
 * Runnable that calls onConnected on every listener registered on the headset, logging once per
 * listener; it reads headset.listeners when run, not when built.
 */
package com.rennotia.blueparrottsdk;

import android.util.Log;

/**
 * This runable notifies all listeners of an established connection.
 */
class LeConnectedNotifier implements Runnable {

    LeConnectedNotifier(BPHeadsetImpl headset) {
        this.headset = headset;
    }

    final BPHeadsetImpl headset;

    @Override
    public void run() {

        for (HeadsetListener l : headset.listeners){
            Log.d(BPHeadsetImpl.TAG, "BLE_OPERATION_CONNECTED calling l.onConnect");
            l.onConnected();
        }
    }
}
