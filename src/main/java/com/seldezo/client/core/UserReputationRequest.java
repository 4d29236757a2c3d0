package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.roster.Contact;
import app.text.TextBuilders;
import app.transport.api.Authenticator;

import com.seldezo.platform.ImageUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks for the reputation and rank of one user, optionally within a channel. It makes a single
 * attempt and can optionally ask for a chart.
 */
public class UserReputationRequest extends BaseConnection {

	private byte[] payload;
	private String user;
	
	public UserReputationRequest(ClientCore session, String name, String channel, boolean withChart) {
		super(session);

		user = name;

		StringBuilder sb = new StringBuilder();
		sb.append("{\"");
		sb.append("command");
		sb.append("\":\"");
		sb.append("rep");
		sb.append("\"");

		sb.append(",\"");
		sb.append("action");
		sb.append("\":\"");
		sb.append("rank");
		sb.append("\"");

        sb.append(",\"");
        sb.append("six_months");
        sb.append("\":true");

        // The "users" and "channel" fields are left out entirely when empty rather than sent as
        // empty values.
        if (!ImageUtils.isEmpty(name)) {
			sb.append(",\"");
			sb.append("users");
			sb.append("\":[");
			sb.append(JSONObject.quote(name));
			sb.append("]");
		}

		if (!ImageUtils.isEmpty(channel)) {
			sb.append(",\"");
			sb.append("channel");
			sb.append("\":");
			sb.append(JSONObject.quote(channel));
		}

		if (withChart) {
            sb.append(",\"");
            sb.append("chart");
            sb.append("\":true");
        }

		// The closing brace is added by encodeToBytes, so the builder above stays unterminated.
		payload = TextBuilders.encodeToBytes(sb, "}");
		attempts.add(new Attempt());
	}

	@Override
    protected VoiceConnection createTransport(Attempt attempt) {
		return newPacket(0);
	}
	
	@Override
	protected byte[] buildRequest(Attempt attempt) {
		if (attempt == null) {
			error = "can't create packet";
			return null;
		}
        VoiceConnection connection = attempt.transport;
		if (connection == null) {
			error = "can't create connection";
			return null;
		}
		if (session.getAccountConfig().isPlaintext()) {
			return PacketBuilder.buildPlainPacket(false,
                payload,
                authToken,
				connection.getProtocol(),
                connection.getStatusText(),
                host,
                null,
                null,
                null,
                null,
                null,
                false);
		}
		else {
			Authenticator key = session.getAccountConfig().getKey();
			if (key == null) {
				error = "can't encrypt data";
				return null;
			}
			return PacketBuilder.buildEncryptedPacket(
                false,
                payload,
                authToken,
				connection.getProtocol(),
                connection.getStatusText(),
                host,
                null,
                null,
                null,
                null,
                key,
                false);
		}
	}

	@Override
	protected int getTimeout() {
		return 10000;
	}

	private int rep;
	private int rank;
	private int rep6m;
	private int rank6m;
	private String chart;
	private String error;
	private boolean found;
	
	public int getRep() {
		return rep;
	}
	
	public int getRank() {
		return rank;
	}

	public int getRep6m() {
		return rep6m;
	}

	public int getRank6m() {
		return rank6m;
	}
	
	public String getChart() {
		return chart;
	}

	public String getError() {
		return error;
	}
	
	public boolean isFound() {
		return found;
	}

	@Override
	protected void onResponse(Attempt attempt) {
        finished = true;
		ProtocolParser parser = attempt.response;
		// Cleared first and set again only on the failure paths at the end of this method.
		attempt.failedFlag = false;
		if ((parser == null) || (parser.getType() != 0)) {
			error = "unrecognized response";
		}
		else {
			try {
				JSONObject response = new JSONObject(parser.getBodyString());
				String responseError = response.optString("error", "");
				if (ImageUtils.isEmpty(responseError)) {
					JSONArray array = response.optJSONArray("data");
					if (array != null) {
						for (int i = 0; i < array.length(); ++i) {
							// Only the first entry whose name matches the requested user is used.
							// Later matches are ignored.
							if (found)
								break;
							JSONObject item  = array.optJSONObject(i);
							if (item != null) {
								String temp = item.optString("to");
								if (Contact.namesEqual(user, temp)) {
									// Numeric values arriving as Double are truncated toward zero,
									// e.g. 12.9 becomes 12. Absent values leave the field at 0.
									Object repObject = item.opt("rep");
									if (repObject != null) {
										if (repObject instanceof Double)
											rep = (int)((Double)repObject).doubleValue();
										else
											rep = item.optInt("rep" , 0);
									}
									rank = item.optInt("rank", 0);

									Object rep6mObject = item.opt("rep6m");
									if (rep6mObject != null) {
										if (rep6mObject instanceof Double)
											rep6m = (int)((Double)rep6mObject).doubleValue();
										else
											rep6m = item.optInt("rep6m", 0);
									}
									rank6m = item.optInt("rank6m", 0);

                                    Object chartObject = item.opt("chart");
                                    // A chart value that is not a string leaves chart null.
                                    if (chartObject instanceof String)
                                        chart = (String) chartObject;

                                    found = true;
								}
							}
						}
					}
					if (!found) {
						error = "no user data";
					}
					// Returns here even when nothing matched. The "no user data" error then leaves
					// failed and failedFlag unset.
					return;
				}
				error = responseError;
			}
			catch (Throwable ex) {
				// Any parse failure is stored as the exception detail.
				error = TextBuilders.appendErrorDetail(ex,new StringBuilder(), "; ");
			}
		}
        failed = true;
		attempt.failedFlag = true;
	}
	
	@Override
	protected void onReadError(Attempt attempt) {
        failed = true;
		error = "read error";
		super.onReadError(attempt);
	}

	@Override
	protected void onSendError(Attempt attempt) {
        failed = true;
		error = "send error";
		super.onSendError(attempt);
	}

}
