/*
 * Sends one part_unsubscribe message for a contact or channel name. For types 1 and 4, it first
 * clears the locally held member data. When the contact is null or its name is empty, the queue
 * stays empty and sendNext is still called.
 */
package com.seldezo.client.core;

import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

import app.roster.AdhocConversation;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.session.StringUtils;
import org.json.JSONObject;

public class PartUnsubscribeRequest extends SubscribeRequest {
	public PartUnsubscribeRequest(ClientCore core, Contact c) {
		super(core);
		queue = new ButtonList();
		byte[] data = null;
		if (c != null) {
			int type = c.getType();
			// Types 1 and 4 must be ChannelWithSettings instances, and type 4 must also be an
			// AdhocConversation, or these casts throw.
			if ((type == 1) || (type == 4)) {
				((ChannelWithSettings)c).setMembers(null);
			}
			if (type == 4) {
				((AdhocConversation)c).mergeMembers(null);
			}
			String name = c.getName();
			boolean isChannel = c.isChannel();
			if (!ImageUtils.isEmpty(name)) {
				// Example: a user named bob yields {"command":"part_unsubscribe","users":["bob"]}.
				// Channels use the key "channels" instead.
				StringBuilder sb = new StringBuilder(isChannel ? 
						"{\"command\":\"part_unsubscribe\",\"channels" :
							"{\"command\":\"part_unsubscribe\",\"users");
				sb.append("\":[");
				sb.append(JSONObject.quote(name));
				sb.append("]}");
				data = StringUtils.toUtf8Bytes(sb.toString());
			}
			if (data != null) {
				queue.add(data);
			}
		}
		sendNext();
	}

	@Override
	protected int getTimeout() {
		// Fixed 5 s timeout for the single message.
		return 5000;
	}
}
