package com.seldezo.client.core;

import app.roster.Contact;
import app.roster.ChannelWithSettings;
import app.roster.User;
import app.session.BooleanHolder;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Splits subscription lists into one or more "subscribe" messages of about 64 KB each; the last
 * one carries "final_part".
 */
public class BulkSubscribeRequest extends SubscribeRequest {
	public BulkSubscribeRequest(ClientCore client, boolean makePending) {
		// Without makePending no contacts are sent, only the ignore list.
		this(client, (makePending) ? client.getContacts().getSubscribedContacts() : null, client.getContacts().getIgnoreList(), false);
	}

	public BulkSubscribeRequest(ClientCore client, List<? extends Contact> contacts) {
		// Listed contacts are sent with unauthorized users under "awaiting_auth"; no ignore list
		// is sent.
		this(client, contacts, null, true);
	}

	private BulkSubscribeRequest(ClientCore client, List<? extends Contact> contacts, List<String> ignoreList, boolean includeAwaiting) {
		super(client);
		
		List<String> users = null;
		List<String> awaitingUsers = null;
		List<String> channels = null;
		boolean modified = false;
		if (contacts != null) {
			users = new ArrayList<String>();
			awaitingUsers = new ArrayList<String>();
			channels = new ArrayList<String>();
			for (Contact c : contacts) {
				if (c == null) {
					continue;
				}

				// Type 0 is cast to User, 1 and 3 to ChannelWithSettings; other types are skipped.
				int ct = c.getType();
				switch (ct) {
				case 0:
					if (((User)c).isAuthorized()) {
						users.add(c.getName());
					} else {
						if (includeAwaiting) {
							awaitingUsers.add(c.getName());
						}
					}
					break;
				case 1:
				case 3:
					ChannelWithSettings ca = (ChannelWithSettings)c;
					// Only connected channels are sent: as ["name","hash"] when a signed hash
					// exists, else as a quoted name. Both are already JSON, so appendParts gets
					// quote false.
					if (ca.isConnected()) {
						String ph = ca.getSignedPasswordHash(authToken);
						if (!ImageUtils.isEmpty(ph)) {
							StringBuilder sb = new StringBuilder();
							sb.append("[");
							sb.append(JSONObject.quote(c.getName()));
							sb.append(",");
							sb.append(JSONObject.quote(ph));
							sb.append("]");
							channels.add(sb.toString());
						} else {
							channels.add(JSONObject.quote(c.getName()));
						}
						if (ca.getStatus() != 2) {
							ca.setSortOrder(6);
						}
						modified = true;
					}
					break;
				}
			}
		}

		// Listeners are notified once after the loop, not once per channel.
		if (modified && client != null) {
			client.notifyContactChanged(null);
		}

		ObjectArrayList buffers = new ButtonList();
		BooleanHolder firstEntry = new BooleanHolder(true);
		// Keys appear in this order. Sharing firstEntry puts a comma before every key except the
		// first in each message.
		BulkSubscribeRequest.appendParts(users, "users", firstEntry, buffers, true);
		BulkSubscribeRequest.appendParts(awaitingUsers, "awaiting_auth", firstEntry, buffers, true);
		BulkSubscribeRequest.appendParts(channels, "channels", firstEntry, buffers, false);
		BulkSubscribeRequest.appendParts(ignoreList, "ignore_list", firstEntry, buffers, true);

		queue = BulkSubscribeRequest.buildMessages("subscribe", buffers, true);
		sendNext();
	}

	protected BulkSubscribeRequest(ClientCore client) {
		super(client);
	}

	protected static void appendParts(List<String> list, String key, BooleanHolder firstEntry, ObjectArrayList result, boolean quote) {
		// Null or empty lists add nothing, so no empty key is written.
		if ((list == null) || (list.size() <= 0) || (key.length() <= 0)) {
			return;
		}
		StringBuffer buffer = null;
		if (result.size() > 0) {
			buffer = (StringBuffer)result.get(result.size() - 1); // Use the last buffer.
		}
		boolean begin = true; // True if the loop begins to add items to a new buffer.
		// The size check uses the unquoted item length and ignores key and separators, so 65536 is
		// approximate. An empty buffer takes any item, so a single item over the limit is not
		// split.
		for (int i = 0; i < list.size(); i++) {
			// Get the item.
			String item = list.get(i);

			// Check if we need to create a new message or can append this item to the existing one.
			if ((buffer == null) || (buffer.length() > 0) && (buffer.length() + item.length() > 65536)) {
				// i > 0 skips closing when the first item of a list overflows; that buffer was
				// already closed with "]" at the end of the previous call.
				if ((buffer != null) && (buffer.length() > 0) && (i > 0)) { // Close the buffer we use at the moment.
					buffer.append("]");
					result.set(result.size() - 1, buffer);
				}
				// Create the new one.
				firstEntry.setEnabled(true); // A fake "true" for non-first messages.
				buffer = new StringBuffer();
				result.add(buffer);
				begin = true;
			}

			// After a split the key is written again, so one list can span messages, each with its
			// own "key":[...] part.
			if (begin) {
				if (!firstEntry.isEnabled()) {
					buffer.append(",");
				} else {
					firstEntry.setEnabled(false);
				}				
				buffer.append("\"");
				buffer.append(key);
				buffer.append("\":[");
			} else {
				buffer.append(",");
			}

			if (quote) {
				item = JSONObject.quote(item);
			}
			buffer.append(item);

			begin = false;
		}

		// Close the current buffer.
		if (!begin) {
			buffer.append("]");
			result.set(result.size() - 1, buffer);
		}
	}

	protected static ObjectArrayList buildMessages(String command, ObjectArrayList buffers, boolean preserveUserChannels) {
		// Check whether the last buffer is empty.
		if (buffers.size() > 1) {
			// Only a trailing empty buffer is dropped, and only when it is not the sole buffer.
			StringBuffer last = (StringBuffer)buffers.get(buffers.size() - 1);
			if ((last == null) || (last.length() == 0)) {
				buffers.remove(buffers.size() - 1);
			}
		}

		// Check if we have no messages.
		if (buffers.size() == 0) {
			// null means no message at all, as when every list was empty.
			return null;
		}

		// Now we build the command body and add "final_part". Also, convert StringBuffers to byte[]s.
		ButtonList result = new ButtonList();
		for (int i = 0; i < buffers.size(); i++) {
			StringBuilder sb = new StringBuilder();
			sb.append("{\"");
			sb.append("command");
			sb.append("\":\"");
			sb.append(command);
			sb.append("\"");

			// "final_part" marks only the last message.
			if (preserveUserChannels && (i == buffers.size() - 1)) {
				sb.append(",\"");
				sb.append("final_part");
				sb.append("\":true");
			}

			StringBuffer buffer = (StringBuffer)buffers.get(i);
			if ((buffer != null) && (buffer.length() > 0)) {
				sb.append(",");
				sb.append(buffer);
			}

			sb.append("}");
			result.add(StringUtils.toUtf8Bytes(sb.toString()));
		}

		return result;
	}
	
	@Override
	protected int getTimeout() {
		return 20000;
	}
}
