package com.seldezo.client.core;

import app.device.StringHelpers;
import app.events.Event;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.roster.User;

import com.seldezo.client.core.analytics.AnalyticsEvent;
import com.seldezo.client.core.packet.StatusFilter;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Processes invitations received as JSON.
 */
public final class InvitationProcessor implements Runnable {
	
    public final RequestCallback client;
	public final String user;
	public final String sessionKey;
	public final byte[][] payload;
	
	public InvitationProcessor(RequestCallback client, String user, String sessionKey, byte[][] payload) {
		this.client = client;
		this.user = user;
		this.sessionKey = sessionKey;
		this.payload = payload;
	}
	
	@Override
	public void run() {
        RequestCallback client = this.client;
		String user = this.user;
		String sessionKey = this.sessionKey;
		byte[][] payload = this.payload;
		
		// Invitations are dropped if the client is signed out or the user or session key changed
		// since they were requested.
		if (!client.client.isSignedIn()) {
			return;
		}
		if (!user.equals(client.client.getUsername())) {
			return;
		}
		if (!Contact.namesEqual(client.client.getSessionKey(), sessionKey)) {
			return;
		}
		
		ArrayList contacts = new ArrayList();
		ArrayList channels = new ArrayList();
		try {
			// Chunks are joined into one JSON string. Any exception is logged, and whatever was
			// collected before it is still posted below.
			String json = StringHelpers.joinBytesToString(payload);
			JSONArray a = new JSONArray(json);
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.optJSONObject(i);
				if (o == null) {
					continue;
				}
				String from = o.optString("from");
				if (StringUtils.isEmpty(from)) {
					continue;
				}
				
				// Only senders not already in the contact list are created and reported.
				if (client.client.contacts.findByName(from) == null) {
					User u = client.client.createContact(from, false, o.optString("code"), true, true, null);
					if (u != null) {
						contacts.add(u);
					}
				}
				
				JSONArray ca = o.optJSONArray("channels");
				// A missing channels array still keeps the sender processed above.
				if (ca == null) {
					continue;
				}
				for (int j = 0; j < ca.length(); j++) {
					JSONObject co = ca.optJSONObject(j);
					if (co == null) {
						continue;
					}
					ChannelWithSettings ch = client.client.addChannel(co.optString("name"), co.optString("passhash"), false, true, AnalyticsEvent.ChannelSource.INVITATION);
					if (ch != null) {
						channels.add(ch);
					}
				}
			}
		} catch (Throwable ex) {
			AppGlobals.getCoreSettings().logError("Failed to process invitations", ex);
		}

		if (contacts.size() > 0) {
            client.client.postEvent(new Event(52, channels.size()));
            client.client.postEvent(new StatusFilter(true, contacts, true, client.client.connectionState.getState()));
			// A single new contact is selected automatically.
			if (contacts.size() == 1) {
				client.client.selectContact((Contact) contacts.get(0));
			}
		}
		if (channels.size() > 0) {
            client.client.postEvent(new Event(70, channels.size()));
            client.client.postEvent(new StatusFilter(true, channels, true, client.client.connectionState.getState()));
		}
		if ((contacts.size() > 0) || (channels.size() > 0)) {
            client.client.messageSink.refreshList();
			// Protocol versions below 2 need an explicit contact sync after additions.
			if (LoginServerConnector.getProtocolVersion() < 2) {
                client.client.syncContacts();
			}
		}
	}
}
