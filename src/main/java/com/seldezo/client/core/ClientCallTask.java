package com.seldezo.client.core;

public final class ClientCallTask implements Runnable {

	public final ClientCore client;
	public final String contactName;
	public final String contactId;

	@Override
	public final void run() {
		// The name and id are captured at construction, not at run time.
		client.selectContact(contactName, contactId, false);
	}
	
	public ClientCallTask(ClientCore client, String contactName, String contactId) {
		this.client = client;
		this.contactName = contactName;
		this.contactId = contactId;
	}

}
