package com.rennotia.blueparrottsdk;

import org.json.JSONObject;

/**
 * Both the constructor argument and the parsed response are dropped.
 */
class JsonResponseListener implements f.c.b.p.b {

    JsonResponseListener(BPHeadsetImpl headset) {

    }

    @Override
    public void a(Object response) {
        // A response that is not a JSONObject throws ClassCastException here.
        JSONObject jsonObject = (JSONObject) response;
    }

}
