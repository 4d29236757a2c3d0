/*
 * Passes each batch of GattDevice items reported to this listener straight to the ButtonManager
 * given at construction.
 */
package com.seldezo.ui;

import com.seldezo.client.core.ItemsListener;
import com.seldezo.core.bluetooth.ButtonManager;
import com.seldezo.core.bluetooth.GattDevice;

public final class MessageBatchForwarder implements ItemsListener {
    public MessageBatchForwarder(ButtonManager sink) {
        this.sink = sink;
    }

    public final ButtonManager sink;

    @Override
    public void onItems(GattDevice[] items) {
        ButtonManager sink = this.sink;
        sink.setButtons(items);
    }
}
