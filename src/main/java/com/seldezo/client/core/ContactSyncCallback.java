package com.seldezo.client.core;

import settings.SettingObserver;

public final class ContactSyncCallback implements SettingObserver
{
	@Override
	public final void onChanged()
	{
		// Any change of the observed setting queues a roster update until the client is ready.
		client.runWhenReady(client::syncContacts);
	}

	public ContactSyncCallback(ClientCore client) 
	{
		this.client = client;
	}

	public final ClientCore client;
}
