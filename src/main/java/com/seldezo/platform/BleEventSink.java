/*
 * Receiver that HandlerTimer forwards handler messages and wrapped UI tasks to.
 */
package com.seldezo.platform;

import android.os.Message;

public interface BleEventSink {

    void postToUi(Runnable r);
    void handleMessage(Message msg);

}
