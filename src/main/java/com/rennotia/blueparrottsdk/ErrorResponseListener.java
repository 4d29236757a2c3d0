package com.rennotia.blueparrottsdk;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Errors passed to onErrorResponse are not forwarded to headset listeners.
 */
class ErrorResponseListener implements Response.ErrorListener {

    ErrorResponseListener(BPHeadsetImpl headset) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
