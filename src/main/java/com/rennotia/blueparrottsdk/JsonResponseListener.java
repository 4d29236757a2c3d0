/*
 * Volley response listener that casts each response to JSONObject and otherwise ignores it.
 */
package com.rennotia.blueparrottsdk;

import org.json.JSONObject;

class JsonResponseListener implements com.android.volley.Response.Listener {

    JsonResponseListener(BPHeadsetImpl headset) {

    }

    @Override
    public void onResponse(Object response) {
        JSONObject jsonObject = (JSONObject) response;
    }

}
