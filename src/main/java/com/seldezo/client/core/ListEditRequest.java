/*
 * Builds edit_list requests for named server-side lists. Channels, channel invites and access
 * codes are turned into JSON strings by createEditRequest, which uses shorter forms for some
 * removals. buildEditMessages then packs these strings into one or more JSON messages, each kept
 * under a character limit. The messages become the queue that sendNext works through. Failure text
 * from the base class is kept for getFailure instead of being logged.
 */
package com.seldezo.client.core;

import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

import app.roster.AccessCode;
import app.roster.Channel;
import app.roster.ChannelInvite;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import org.json.JSONObject;

public class ListEditRequest extends BulkSubscribeRequest {
	private String failure;

	ListEditRequest(ClientCore core) {
		super(core);
	}

	public static ListEditRequest outgoingContactInviteList(ClientCore core, ObjectArrayList add, ObjectArrayList remove) {
		return createEditRequest(core, "outgoing_contact_invite_list", add, remove);
	}

	/**
	 * The given channel is sent as an addition.
	 */
	public static ListEditRequest blockedChannelsList(ClientCore core, Channel add) {
		// The single channel is wrapped in a one-element list and nothing is removed.
		return createEditRequest(core, "blocked_channels_list", new ButtonList(add), null);
	}

	// Splits the add and remove items into messages of at most 65536 characters
	static ObjectArrayList buildEditMessages(String command, String name, String addKey, String remKey, ObjectArrayList add, ObjectArrayList rem) {
		// Returns null when both lists are empty or null. Null entries inside the lists are
		// skipped.
		int addCount = (add != null) ? add.size() : 0;
		int remCount = (rem != null) ? rem.size() : 0;
		if (addCount + remCount > 0) {
			ButtonList messages = new ButtonList();
			StringBuffer sb = null;

			// Add items
			if (addCount > 0) {
				for (int i = 0; i < addCount; i++) {
					Object o = add.get(i);
					if (o == null) {
						continue;
					}
					// Strings are quoted as JSON strings. Any other object is inserted through
					// toString, so the JSON produced by createEditRequest goes in unquoted.
					String s = (o instanceof String) ? JSONObject.quote((String)o) : o.toString();
					if (sb != null) {
						// Example: a buffer of 65530 chars plus a 5-char item plus 3 gives 65538,
						// which is over 65536, so the current message is closed with "]}" and a
						// new one starts. The limit counts chars in the buffer, not UTF-8 bytes.
						int added = 3; // Comma and closing brackets
						if ((sb.length() + s.length() + added) > 65536) {
							sb.append("]}");
							byte[] data = StringUtils.toUtf8Bytes(sb.toString());
							messages.add(data);
							sb = null;
						}
					}
					// A new message starts as {"command":"<command>","name":"<name>","<addKey>":[.
					// The name goes in unquoted and is omitted when empty.
					if (sb == null) {
						sb = new StringBuffer();
						sb.append("{\"");
						sb.append("command");
						sb.append("\":\"");
						sb.append(command);
						sb.append("\",\"");
						if (!ImageUtils.isEmpty(name)) {
							sb.append("name");
							sb.append("\":\"");
							sb.append(name);
							sb.append("\",\"");
						}
						sb.append(addKey);
						sb.append("\":[");
					}
					else {
						sb.append(",");
					}
					sb.append(s);
				}
				if (sb != null) {
					// Only the add array is closed here. The object stays open so the remove array
					// can join the same message.
					sb.append("]");
				}
			}

			// Remove items
			if (remCount > 0) {
				for (int i = 0; i < remCount; i++) {
					Object o = rem.get(i);
					if (o == null) {
						continue;
					}
					String s = (o instanceof String) ? JSONObject.quote((String)o) : o.toString();
					if (sb != null) {
						if (i == 0) {
							// On the first removal, the room needed for ,"rem":[ and the closing
							// brackets is checked. If it does not fit, the current message is
							// closed with "}" because its add array is already closed, and the
							// removals start a fresh message.
							int added = remKey.length() + 7; // Key with its quotes and brackets
							if ((sb.length() + s.length() + added) > 65536) { // Rem keys exceeds max length, start a new request
								sb.append("}");
								byte[] data = StringUtils.toUtf8Bytes(sb.toString());
								messages.add(data);
								sb = null;
							}
							else {
								sb.append(",\"");
								sb.append(remKey);
								sb.append("\":[");
							}

						}
						else {
							int added = 3; // Comma and closing brackets
							if ((sb.length() + s.length() + added) > 65536) { // Buffer max size exceeded, start a new request
								sb.append("]}");
								byte[] data = StringUtils.toUtf8Bytes(sb.toString());
								messages.add(data);
								sb = null;
							}
						}
					}
					if (sb == null) {
						sb = new StringBuffer();
						sb.append("{\"");
						sb.append("command");
						sb.append("\":\"");
						sb.append(command);
						sb.append("\",\"");
						if (!ImageUtils.isEmpty(name)) {
							sb.append("name");
							sb.append("\":\"");
							sb.append(name);
							sb.append("\",\"");
						}
						sb.append(remKey);
						sb.append("\":[");
					}
					else {
						// No comma comes before the first removal, because it directly follows an
						// opening bracket.
						if (i != 0) {
							sb.append(",");
						}
					}
					sb.append(s);
				}
				if (sb != null) {
					sb.append("]");
				}
			}

			// Create request
			if (sb != null) {
				// Closes the last open message. Earlier messages were closed when they reached the
				// limit.
				sb.append("}");
				byte[] data = StringUtils.toUtf8Bytes(sb.toString());
				messages.add(data);
			}

			return messages;
		}
		return null;
	}

	public static ListEditRequest editBlockedChannels(ClientCore core, Channel add, ObjectArrayList rem) {
		return createEditRequest(core, "blocked_channels_list", (add != null) ? new ButtonList(add) : null, rem);
	}

	public static ListEditRequest inviteList(ClientCore core, ObjectArrayList add, ObjectArrayList rem) {
		return createEditRequest(core, "invite_list", add, rem);
	}

	public static ListEditRequest incomingContactInviteList(ClientCore core, ObjectArrayList add, ObjectArrayList rem) {
		return createEditRequest(core, "incoming_contact_invite_list", add, rem);
	}

	private static ListEditRequest createEditRequest(ClientCore core, String command, ObjectArrayList add, ObjectArrayList rem) {
		ListEditRequest request = new ListEditRequest(core);
		ButtonList addJson = null;
		// Items of any type other than Channel, ChannelInvite or AccessCode are skipped, as are
		// nulls.
		if ((add != null) && (!add.empty())) {
			addJson = new ButtonList();
			addJson.ensureCapacity(add.size());
			for (int i = 0; i < add.size(); i++) {
				Object o = add.get(i);
				if (o == null) {
					continue;
				}
				if (o instanceof Channel) {
					addJson.add(((Channel)o).toJson());
				}
				else if (o instanceof ChannelInvite) {
					addJson.add(((ChannelInvite)o).toJson());
				}
				else if (o instanceof AccessCode) {
					addJson.add(((AccessCode)o).toJson());
				}
			}
		}
		ButtonList remJson = null;
		if ((rem != null) && (!rem.empty())) {
			remJson = new ButtonList();
			remJson.ensureCapacity(rem.size());
			for (int i = 0; i < rem.size(); i++) {
				Object o = rem.get(i);
				if (o == null) {
					continue;
				}
				if (o instanceof Channel) {
					remJson.add(((Channel)o).toJson());
				}
				else if (o instanceof ChannelInvite) {
					// Removals use the short form for invites and the partial form for access
					// codes. Channels use their full JSON in both directions.
					remJson.add(((ChannelInvite)o).toJsonShort());
				}
				else if (o instanceof AccessCode) {
					remJson.add(((AccessCode)o).toPartialJson());
				}
			}
		}
		// The command is always edit_list. The factory's list name goes in the "name" field, with
		// keys "add" and "rem".
		request.queue = buildEditMessages("edit_list", command, "add", "rem", addJson, remJson);
		request.sendNext();
		return request;
	}

	public static ListEditRequest outgoingChannelInviteList(ClientCore core, ObjectArrayList add, ObjectArrayList rem) {
		return createEditRequest(core, "outgoing_channel_invite_list", add, rem);
	}

	public String getFailure() {
		return failure;
	}

	@Override
	protected void logFailure(String s) {
		// Keeps only the most recent failure text for getFailure.
		failure = s;
	}

	@Override
	protected int getTimeout() {
		return 5000;
	}

}
