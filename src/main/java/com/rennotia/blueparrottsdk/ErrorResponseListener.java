package com.rennotia.blueparrottsdk;

import f.c.b.u;

/**
 * Errors passed to b are not forwarded to headset listeners.
 */
class ErrorResponseListener implements f.c.b.p.a {

    ErrorResponseListener(BPHeadsetImpl headset) {

    }

    @Override
    public void b(u error) {
    }
}
