/*
 * Sends one voice message connect to a contact by trying each of its addresses over UDP and, where
 * allowed, TCP. A constructor chooses the addresses and queues one LocationAttempt per address and
 * protocol. BaseConnection then calls createTransport and buildRequest for each attempt, and
 * onResponse or the error hooks when it ends. The JSON body is built once and cached, so every
 * attempt sends the same body. The first attempt to answer decides the outcome: a success goes to
 * the talk state's onOutgoingConnected, and anything else goes to the session's handleUserError.
 */
package com.seldezo.client.core;

import com.seldezo.client.core.dispatch.DispatchRequest;
import com.seldezo.core.Labeled;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.App;
import com.seldezo.platform.ImageUtils;

import app.dispatch.DispatchCallTracker;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.RelayServer;
import app.expiry.VoiceConnection;
import app.roster.ChannelContact;
import app.roster.Contact;
import app.roster.ContactList;
import app.text.TextBuilders;
import app.transport.api.Authenticator;
import app.transport.api.Codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class ConnectRequest extends BaseConnection {
	/**
	 * Adds an offline flag to a transport attempt. The flag decides whether the body carries
	 * public_key and is passed on to onOutgoingConnected.
	 */
	private static class LocationAttempt extends TransportAttempt {
		private final boolean offline;

		public LocationAttempt(ServerAddress contact, boolean tcp, boolean offline) {
			super(contact, tcp);
			this.offline = offline;
		}

		public boolean isOffline() {
			return offline;
		}
	}

	/**
	 * Holds each address that got at least one attempt, in the order the attempts were queued.
	 */
	private final List<ServerAddress> locations = new ArrayList<ServerAddress>();
	private final Contact contact;
	private final Labeled author;
	private final int messageId;
	private final String codec;
	private final byte[] codecHeader;
	private final int duration;
	private final Codec key;
	private final String eid;
	private final String subchannel;
	private final String forUser;
	private final long timestamp;
	private final String uid;
	/**
	 * Not final because the second constructor never sets it, so it stays null there.
	 */
	private String emergencyId;
	private final boolean agc;
	/**
	 * Built by the first buildRequest call and reused by later attempts. If signing the key fails
	 * it stays null, and the next call tries to build it again.
	 */
	private byte[] cachedBody;
	/**
	 * Set by the first outcome in onResponse, whether success or failure, so later answers are
	 * only logged.
	 */
	private boolean responded;
	private boolean errorReceived;
	private boolean inboxFull;
	private boolean accepted;
	/**
	 * Copied from lastContact and passed to handleUserError. The second constructor leaves it
	 * false.
	 */
	private boolean hasAlternate;
	private boolean extendedTimeout;
	private int recipients;
	/**
	 * Set only when the first constructor could queue no attempt. isFailed reports it.
	 */
	private boolean noLocations;
	/**
	 * Non-null only when the alternate address or an explicit offline address is used. It then
	 * picks the signer in buildRequest and sends the time as "timestamp" instead of "sts".
	 */
	private ServerAddress location;

	/**
	 * contact and author must be non-null, because contact is read here and author is read in
	 * buildRequest.
	 */
	public ConnectRequest(ClientCore session, Contact contact, int messageId, String codec, byte[] codecHeader, int duration, Codec key, String eid, String subchannel,
		String forUser, boolean fromMainPhone, boolean lastContact, long timestamp, String uid, boolean agc, String emergencyId, Labeled author) {
		super(session);
		this.contact = contact;
		this.messageId = messageId;
		this.codec = codec;
		this.codecHeader = codecHeader;
		this.duration = duration;
		this.key = key;
		this.eid = eid;
		this.subchannel = subchannel;
		this.forUser = forUser;
		this.timestamp = timestamp;
		this.uid = uid;
		this.hasAlternate = lastContact;
		this.agc = agc;
		this.emergencyId = emergencyId;
		this.author = author;
		String logMsg = "";
		int status = contact.getStatus();
		// Tries the main address first, but only for a contact whose status is not 1, that is not
		// a group, and only when lastContact is set.
		if ((status != 1) && lastContact && !contact.isGroup()) {
			ServerAddress alternative = contact.getMainAddress();
			if (alternative != null) {
				// When the relay is TCP-only, no UDP attempt is queued. For example, with a
				// priority-5 main address and TCP-only on, both checks fail, no attempt is queued,
				// and the address list below is used instead.
				if (!RelayServer.getInstance().isTcpOnly()) {
					attempts.add(new LocationAttempt(alternative, false, true));
				}
				// TCP is offered only for priorities above 10. A priority-20 address with UDP
				// allowed gets two attempts, UDP first and then TCP.
				if (alternative.getPriority() > 10) {
					attempts.add(new LocationAttempt(alternative, true, true));
				}
				if (!attempts.isEmpty()) {
					this.location = alternative;
					locations.add(this.location);
				}
				logMsg = "through alternate location";
			}
		}
		// Used when there is no alternate address or it produced no attempt.
		if (attempts.isEmpty()) {
			List<ServerAddress> list = contact.getAddresses();
			if (!list.isEmpty()) {
				// Sorts the list returned by getAddresses in place, so attempts follow the
				// comparator's order.
				Collections.sort(list, ServerAddress.getPriorityComparator());
				// Status 1 marks every attempt from this list as offline. All attempts from one
				// constructor therefore share one offline value, so the cached body's public_key
				// fits each of them.
				boolean offline = (status == 1);
				logMsg = (offline ? "through offline location" : "directly at");
				for (ServerAddress addr : list) {
					if (addr == null) {
						continue;
					}
					// For a non-expanded type-0 contact with status other than 1, sent with
					// fromMainPhone, only addresses with priority 30 are kept.
					if (!contact.isExpanded() && fromMainPhone && (contact.getType() == 0) && (status != 1) && (addr.getPriority() != 30)) {
						continue;
					}
					boolean added = false;
					if (!RelayServer.getInstance().isTcpOnly()) {
						attempts.add(new LocationAttempt(addr, false, offline));
						added = true;
					}
					if (addr.getPriority() > 10) {
						attempts.add(new LocationAttempt(addr, true, offline));
						added = true;
					}
					// An address is recorded only if the UDP or TCP rule queued something for it.
					if (added) {
						locations.add(addr);
					}
				}
			}
		}
		// With no attempts, nothing is sent, and isFailed then returns true.
		if (attempts.isEmpty()) {
			LogKt.logWarning(TextBuilders.newBuilderWith("Can't send connect [").append(this.messageId)
				.append("] to ").append(contact).append(" (no locations)").toString());
			noLocations = true;
		}
		else {
			LogKt.logVerbose(TextBuilders.newBuilderWith("Sending connect [").append(this.messageId)
				.append("] to ").append(contact).append(" ").append(logMsg)
				.append(" [").append(attempts.toString()).append("]").toString());
		}
	}

	/**
	 * Sends to one known address, always treated as offline. Unlike the first constructor, it
	 * queues UDP even when the relay is TCP-only, and it adds TCP above priority 10. emergencyId
	 * stays null and hasAlternate stays false.
	 */
	public ConnectRequest(ClientCore core, Contact contact, int messageId, String codec, byte[] codecHeader,
		int duration, Codec key, String eid, String subchannel, String forUser, ServerAddress location,
		long timestamp, String uid, boolean agc, Labeled author) {
		super(core);
		this.contact = contact;
		this.messageId = messageId;
		this.codec = codec;
		this.codecHeader = codecHeader;
		this.duration = duration;
		this.key = key;
		this.eid = eid;
		this.subchannel = subchannel;
		this.forUser = forUser;
		this.timestamp = timestamp;
		this.uid = uid;
		this.agc = agc;
		this.author = author;
		String protocols = " through offline location [UDP " + location;
		this.location = location;
		attempts.add(new LocationAttempt(this.location, false, true));
		if (this.location.getPriority() > 10) {
			attempts.add(new LocationAttempt(this.location, true, true));
			protocols += ", TCP " + this.location;
		}
		protocols += "]";
		locations.add(this.location);
		LogKt.logVerbose("Sending connect [" + this.messageId + "] to " + contact + protocols);
	}

	/**
	 * The transport kind follows the attempt's tcp flag: 3 for TCP and 2 for UDP.
	 */
	@Override
	protected VoiceConnection createTransport(BaseConnection.Attempt attempt) {
		return this.newPacket(((TransportAttempt) attempt).tcp ? 3 : 2);
	}

	/**
	 * Wraps the cached JSON body in a packet for this attempt's transport. Returns null if the
	 * attempt or its transport is missing.
	 */
	@Override
	protected byte[] buildRequest(BaseConnection.Attempt attempt) {
		if (attempt != null) {
			VoiceConnection transport = attempt.transport;
			if (transport != null) {
				LocationAttempt a = (LocationAttempt) attempt;
				Contact contact = this.contact;
				byte[] body = cachedBody;
				if (body == null) {
					// A labeled block, so a failed key signature can skip the body build without
					// leaving the method.
					buildBody:
					if (contact != null) {
						String encodedKey = null;
						Authenticator sign = null;

						// The key is signed only when one was given. A missing signer or an empty
						// result aborts the body build.
						if (key != null) {
							if (location != null) {
								sign = session.getTalkSession().getSignerFor(location);
							}
							else {
								// The contact's media state is the signer here. For type-0
								// contacts without one, the account signer is fetched and stored
								// on the contact for later calls.
								sign = contact.getMediaState();
								if (sign == null) {
									if (contact.getType() == 0) {
										sign = session.getAccountSigner(contact);
										contact.setAuthenticator(sign);
									}
								}
							}
							if (sign != null) {
								encodedKey = Analytics.getConnection().decodeText(sign.sign(key.flush()));
							}
							if (encodedKey == null || encodedKey.length() == 0) {
								LogKt.logWarning("Failed to serialize encryption key");
								break buildBody;
							}
						}
						// The body is assembled by hand as a JSON object. Each later field starts
						// with a comma, so "command" must stay first.
						StringBuilder b = TextBuilders.concatFiveStrings("{\"", "command", "\":\"", "message", "\",\"");

						// Message ID
						b.append("message_id");
						b.append("\":\"");
						b.append(messageId);

						// Recipient
						b.append("\",\"");
						b.append("to");
						b.append("\":");
						b.append(JSONObject.quote(contact.getName()));

						// Codec
						b.append(",\"");
						b.append("codec");
						b.append("\":\"");
						TextBuilders.appendFour(b, codec, "\",\"", "duration", "\":");
						b.append(duration);

						// Codec header
						b.append(",\"");
						b.append("codec_header");
						b.append("\":\"");
						b.append((codecHeader != null) ? Analytics.getConnection().decodeText(codecHeader) : "");
						b.append("\"");

						// Offline location: provide public key
						if (a.isOffline() && (sign != null)) {
							b.append(",\"");
							b.append("public_key");
							b.append("\":\"");
							b.append(sign.getUserId());
							b.append("\"");
						}

						// Encryption key (if any)
						if (encodedKey != null) {
							TextBuilders.appendFour(b, ",\"", "key", "\":\"", encodedKey);
							b.append("\"");
						}

						// Message EID (if any)
						if (eid != null) {
							TextBuilders.appendThree(b, ",\"", "eid", "\":");
							b.append(JSONObject.quote(eid));
						}

						// Subchannel (if any)
						if (!ImageUtils.isEmpty(subchannel)) {
							TextBuilders.appendThree(b, ",\"", "subchannel", "\":");
							b.append(JSONObject.quote(subchannel));
						}

						// Recepient (if any)
						if (!ImageUtils.isEmpty(forUser)) {
							TextBuilders.appendThree(b, ",\"", "for", "\":");
							b.append(JSONObject.quote(forUser));
						}

						// Channels only
						ContactList cl = session.getContacts();
						// Channel contacts get company fields only when getHotspot is non-null,
						// but they always get the call id JSON.
						if (contact instanceof ChannelContact) {
							// Company name and logo
							ChannelContact cc = (ChannelContact)contact;
							if (cc.getHotspot() != null) {
								String databaseName = cl.getDatabaseName();
								// Falls back to the account's company name when the contact list
								// has no database name. A null result is sent as an empty string.
								if (ImageUtils.isEmpty(databaseName)) {
									databaseName = session.getAccount().getCompanyName();
								}
								TextBuilders.appendThree(b, ",\"", "company_name", "\":");
								b.append(JSONObject.quote((databaseName == null) ? "" : databaseName));

								b.append(",\"");
								b.append("company_logo");
								b.append("\":");
								String logo = cl.getStorageKey();
								b.append(JSONObject.quote((logo == null) ? "" : logo));
							}

							b.append(DispatchRequest.buildCallIdJson(contact));
						}

						// Author (full name)
						TextBuilders.appendThree(b, ",\"", "author_full_name", "\":");
						// The author_full_name field is filled from author.getId(), and a null id
						// becomes "".
						String fullName = author.getId();
						b.append(JSONObject.quote((fullName == null) ? "" : fullName));

						// Expandable locations?
						if (contact.isExpanded()) {
							// Location
							TextBuilders.appendThree(b, ",\"", "location", "\":[");
							{
								List<ServerAddress> list = session.getContactsSnapshot();
								boolean f = false;
								for (int i = 0; i < list.size(); ++i) {
									ServerAddress addr = list.get(i);
									if (addr != null) {
										if (f) {
											b.append(",");
										}
										b.append("\"");
										b.append(addr.format(false));
										b.append("\"");
										f = true;
									}
								}
							}
							b.append("]");
						}
						else if (this.timestamp > 0) {
							b.append(",\"");
							// The time is divided by 1000 and sent only when it is positive. For
							// example, 5500 is sent as 5.
							b.append((location != null) ? "timestamp" : "sts");
							b.append("\":");
							b.append(this.timestamp / 1000);
						}

						// UID (if any)
						if (!ImageUtils.isEmpty(uid)) {
							TextBuilders.appendThree(b, ",\"", "uid", "\":");
							b.append(JSONObject.quote(uid));
						}

						// AGC
						TextBuilders.appendThree(b, ",\"", "agc", "\":");
						b.append(agc);

						// Emergency id (if any)
						if (!ImageUtils.isEmpty(emergencyId)) {
							TextBuilders.appendThree(b, ",\"", "emergency_id", "\":\"");
							b.append(emergencyId);
							b.append("\"");
						}

						// Extended timeout
						if (extendedTimeout) {
							// This flag only changes the body. getTimeout still returns 5000. It
							// is read only when the body is first built, so it has to be set
							// before the first buildRequest.
							b.append(",");
							b.append(JSONObject.quote("extended_timeout"));
							b.append(":true");
						}

						// Closes the object with "}" and stores the encoded bytes for every later
						// attempt.
						cachedBody = TextBuilders.encodeToBytes(b, "}");
					}
				}
				return PacketBuilder.buildPacketWithOptions(
					false,
					cachedBody,
					authToken,
					transport.getProtocol(),
					transport.getStatusText(),
					true,
					host,
					session.getCurrentSpeakerName(),
					null,
					null,
					null,
					null,
					null,
					false);
			}
		}
		return null;
	}

	@Override
	protected void onResponse(BaseConnection.Attempt attempt) {
		// Several attempts may answer. responded makes sure only the first outcome reaches
		// onOutgoingConnected or handleUserError.
		LocationAttempt a = (LocationAttempt) attempt;
		// Only a type-0 response is parsed. Any other type, or a missing response, is treated as
		// "unknown error".
		ProtocolParser r = attempt.response;
		String error = "";
		JSONObject response = null;
		boolean parsed = true;
		if ((r != null) && (r.getType() == 0)) {
			try {
				response = new JSONObject(r.getBodyString());
			}
			catch (Throwable t) {
				parsed = false;
				failed = true;
				error = "invalid json";
			}
			if (parsed) {
				try {
					// A channel contact with a non-null state reports the call start for every
					// parsed response, before the error field is checked.
					if ((contact instanceof ChannelContact) && (((ChannelContact)contact).getState() != null)) {
						new DispatchCallTracker(null, com.seldezo.platform.AppGlobals.getLogger()).handleCallStarted((ChannelContact) contact, response);
					}
					error = response.optString("error", "");
					if (error.length() == 0) {
						LogKt.logVerbose(new StringBuilder().append("Sent connect [").append(messageId).append("] to ")
							.append(contact).append(" (").append(a.tcp ? "TCP " : "UDP ")
							.append(attempt.contact).append(")").toString());
						// Only the first success sets accepted and recipients and notifies the
						// talk state. Later successes are only logged.
						if (!responded) {
							accepted = true;
							recipients = response.optInt("recipients");
							responded = true;
							session.getTalkState().onOutgoingConnected(this, messageId,
								contact, a.contact, a.tcp, a.isOffline(),
								response.optString("vid"), response.optLong("rid"));
						}
						return;
					}
					// A server error sets errorReceived, which isRetryable uses. Only the exact
					// text "inbox full" marks inboxFull.
					errorReceived = true;
					inboxFull = error.equals("inbox full");
				}
				catch (Throwable t) {
					failed = true;
					error = "invalid json";
				}
			}
		}
		else {
			error = "unknown error";
		}
		// We were not able to send a connect
		LogKt.logVerbose(TextBuilders.newBuilderWith("Failed to send connect [").append(messageId).append("] to ")
			.append(contact).append(" (").append(a.tcp ? "TCP " : "UDP ")
			.append(attempt.contact).append(", ").append(error).append(")").toString());
		// A failure after an earlier outcome is logged but not reported again.
		if (responded) {
			return;
		}
		responded = true;
		// The error text is passed only for server-sent errors. Parse failures and unknown
		// responses are reported with "".
		session.handleUserError(contact, errorReceived ? error : "", response, hasAlternate, "message");
	}

	/**
	 * Logs which protocol and address failed, then leaves the handling to the base class.
	 * onSendError does the same.
	 */
	@Override
	protected void onReadError(BaseConnection.Attempt attempt) {
		TransportAttempt a = (TransportAttempt) attempt;
		LogKt.logWarning(TextBuilders.newBuilderWith("Failed to send connect [").append(messageId).append("] to ")
			.append(contact).append(" (").append(a.tcp ? "TCP " : "UDP ")
			.append(attempt.contact).append(", read error)").toString());
		super.onReadError(attempt);
	}

	@Override
	protected void onSendError(BaseConnection.Attempt attempt) {
		TransportAttempt a = (TransportAttempt) attempt;
		LogKt.logWarning(TextBuilders.newBuilderWith("Failed to send connect [").append(messageId).append("] to ")
			.append(contact).append(" (").append(a.tcp ? "TCP " : "UDP ")
			.append(attempt.contact).append(", send error)").toString());
		super.onSendError(attempt);
	}

	public List<ServerAddress> getLocations() {
		return locations;
	}

	public int getMessageId() {
		return messageId;
	}

	public int getRecipientCount() {
		return recipients;
	}

	public boolean isAccepted() {
		return accepted;
	}

	/**
	 * This is true only when the constructor queued no attempt. Failed sends or server errors do
	 * not make it true.
	 */
	public boolean isFailed() {
		return noLocations;
	}

	public boolean isInboxFull() {
		return inboxFull;
	}

	/**
	 * False when the server refused the message with an error other than a full inbox (for
	 * example an unknown user); transport and parse failures may be retried.
	 */
	public boolean isRetryable() {
		return !errorReceived || inboxFull;
	}

	public void setExtendedTimeout(boolean extendedTimeout) {
		this.extendedTimeout = extendedTimeout;
	}

	/**
	 * Fixed at 5000, whatever extendedTimeout is set to.
	 */
	@Override
	protected int getTimeout() {
		return 5000;
	}
}
