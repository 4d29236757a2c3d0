package com.seldezo.client.core;

import app.text.TextBuilders;

import settings.SettingObserver;

/**
 * Posts message 61 to the client on every change of the observed setting.
 */
public final class ReconnectCallback implements SettingObserver {
    public ReconnectCallback(ClientCore client) {
      this.client = client;
    }

    @Override
    public final void onChanged() {
      TextBuilders.postIntMessage(61, client);
    }

    public final ClientCore client;
 }
