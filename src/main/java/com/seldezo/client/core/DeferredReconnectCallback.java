package com.seldezo.client.core;

import settings.SettingObserver;

public final class DeferredReconnectCallback implements SettingObserver
{
	public final ClientCore client;
	
	public DeferredReconnectCallback(ClientCore client)
	{
		this.client = client;
	}
	
	@Override
	public final void onChanged()
	{
		// A change to the observed setting triggers a reconnect once the client is ready.
		client.runWhenReady(() -> client.reconnectNow());
	}
}
