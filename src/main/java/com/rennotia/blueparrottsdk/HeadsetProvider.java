package com.rennotia.blueparrottsdk;

import android.content.Context;

/**
 *
 * The
 * <code>HeadsetProvider</code> is an object factory for generating a
 * <code>BPHeadset</code> object.
 *
 */
public class HeadsetProvider {

    /**
     * The first caller's context is kept. Later contexts are ignored once the instance exists.
     */
    public final static BaseHeadset getInstance(Context context) {
        // Other code locking BPHeadsetImpl.class shares this lock.
        synchronized (BPHeadsetImpl.class) {
            if (BPHeadsetImpl.instance == null) {
                BPHeadsetImpl.instance = new BPHeadsetImpl(context);
            }
            return BPHeadsetImpl.instance;
        }
    }
}
