package com.seldezo.client.core;

import app.expiry.Callback;
import app.expiry.HttpRequestClient;
import app.expiry.Link;
import app.session.StringUtils;
import app.transport.api.Session;

import com.seldezo.platform.AppInfo;
import com.seldezo.platform.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and posts abuse reports over HTTP. Subclasses receive exactly one onSuccess or onError
 * per report unless the HTTP client calls back more than once.
 */
public abstract class AbuseReportSender {

	private ClientCore session;

	public AbuseReportSender(ClientCore core) {
		session = core;
	}

	private void sendReport(int kind, String user, String channel, String type, String image) {
		JSONObject json = new JSONObject();
		try {
			json.put("user", session.getOwnUsername());
			json.put("title", "");
			json.put("message", "");
			json.put("type", type);
			json.put("language", DeviceInfo.getLanguage2());
			json.put("app", DeviceInfo.getPlatformName() + " " + AppInfo.getVersionName());
			// Kind decides the extra fields: 10002 adds only the channel, 10001 only the user,
			// 10003 both, and 10004 both plus the image id.
			if ((kind == 10002) || (kind == 10003) || (kind == 10004))
				json.put("channel", channel);
			if ((kind == 10001) || (kind == 10003) || (kind == 10004))
				json.put("reported_user", user);
			if (kind == 10004)
				json.put("image_id", image);
		}
		catch (JSONException ex) {
			onError(new StringBuilder()
                    .append("can't generate request (")
                    .append(ex.getClass().getName())
                    .append("; ")
                    .append(ex.getMessage())
                    .append(")")
                    .toString());
			return;
		}
		String s = json.toString();
		byte[] bytes = StringUtils.toUtf8Bytes(s);

		HttpRequestClient client = new HttpRequestClient();

		// Reports are signed only when a signing key exists and is open. A signing failure aborts
		// the report before anything is sent.
		Session signingKey = ClientCore.getSigningKey();
		if ((signingKey != null) && (signingKey.isOpen()))
			try {
				client.updateSession("Sign", signingKey.getDigester().digestHex(bytes));
			}
			catch (Exception e) {
				onError(new StringBuilder()
                        .append("can't sign report request (")
                        .append(e.getClass().getName())
                        .append("; ")
                        .append(e.getMessage())
                        .append(")")
                        .toString());
				return;
			}

		client.setListener(new Callback() {
			@Override
			public void onSuccess(Link request, byte[][] responses) {
				AbuseReportSender.this.onSuccess();
			}
			@Override
			public void onError(Link request, int error, String description) {
				AbuseReportSender.this.onError(description);
			}
		});

		// url
		String url;
		// Every kind that carries a reported user goes to the user endpoint. Only 10002 goes to
		// the channel endpoint.
		if ((kind == 10001) || (kind == 10003) || (kind == 10004))
			url = "http://reports.example/abusive-user";
		else
			url = "http://reports.example/abusive-channel";

		String sender = session.getCurrentRoster().getSessionKey();
		String platform = DeviceInfo.getPlatformName();
		// The agent string is "<app name>/<platform>".
		String browser = sender + "/" + platform;

		client.sendMessage(url, bytes, "application/json", browser, false, true, null);
	}

	public void reportChannel(String channel, String type) {
		sendReport(10002, null, channel, type, null);
	}

	public void reportImage(String user, String channel, String image) {
		sendReport(10004, user, channel, "bad_image", image);
	}

	public void reportUserInChannel(String user, String channel, String type) {
		sendReport(10003, user, channel, type, null);
	}

	public void reportUser(String user, String type) {
		sendReport(10001, user, null, type, null);
	}

	protected abstract void onSuccess();

	protected abstract void onError(String error);
}
