// Stand-in for the Amplitude analytics client under the shortened name the app imports (f.b.d.d).
// Maven Central serves the SDK (com.amplitude:android-sdk) only as com.amplitude.api.* with other
// member names, so the called members are written here. No upload server is reachable: like the
// SDK while offline, it keeps the events it logs in its pending queue.
package f.b.d;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class d {
	private static d instance;

	private final List<JSONObject> pending = new ArrayList<>();
	private String apiKey;
	private String userId;
	private boolean optOut;
	private q trackingOptions = new q();

	/** The shared client. */
	public static synchronized d a() {
		if (instance == null) {
			instance = new d();
		}
		return instance;
	}

	/** Initializes the client with its API key; events logged before this are dropped. */
	public synchronized d r(Context context, String apiKey, String userId, String platform, Object callFactory) {
		if (context == null || apiKey == null || apiKey.isEmpty()) {
			return this;
		}
		this.apiKey = apiKey;
		if (userId != null) {
			this.userId = userId;
		}
		return this;
	}

	/** Sets the user id sent with later events. */
	public synchronized d H(String userId) {
		this.userId = userId;
		return this;
	}

	/** Opts the user out of tracking (no events are kept while set). */
	public synchronized d J(boolean optOut) {
		this.optOut = optOut;
		return this;
	}

	/** Sets the fields that are left out of tracked events. */
	public synchronized d G(q options) {
		if (options != null) {
			trackingOptions = options;
		}
		return this;
	}

	/** Sends the user property operations, as an "$identify" event. */
	public synchronized void o(p identify) {
		if (identify == null || identify.a().length() == 0) {
			return;
		}
		JSONObject event = build("$identify", null);
		if (event != null) {
			try {
				event.put("user_properties", identify.a());
			} catch (JSONException ignored) {
				return;
			}
			pending.add(event);
		}
	}

	/** Logs an event with its properties. */
	public synchronized void u(String eventType, JSONObject properties) {
		if (eventType == null || eventType.isEmpty()) {
			return;
		}
		JSONObject event = build(eventType, properties);
		if (event != null) {
			pending.add(event);
		}
	}

	private JSONObject build(String eventType, JSONObject properties) {
		if (apiKey == null || optOut) {
			return null;
		}
		JSONObject event = new JSONObject();
		try {
			event.put("event_type", eventType);
			event.put("timestamp", System.currentTimeMillis());
			event.put("user_id", userId == null ? JSONObject.NULL : userId);
			event.put("event_properties", properties == null ? new JSONObject() : properties);
			trackingOptions.a(event);
		} catch (JSONException e) {
			return null;
		}
		return event;
	}
}
