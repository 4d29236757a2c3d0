// Stand-in for the Amplitude SDK's user property operations (Identify) under the shortened name
// the app imports (f.b.d.p); see f.b.d.d.
package f.b.d;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class p {
	private final JSONObject operations = new JSONObject();
	private final Set<String> keys = new HashSet<>();

	/** Sets a user property ("$set"); each key takes one operation. */
	public p b(String key, String value) {
		return add("$set", key, value);
	}

	/** Removes a user property ("$unset"). */
	public p c(String key) {
		return add("$unset", key, "-");
	}

	JSONObject a() {
		return operations;
	}

	private p add(String operation, String key, Object value) {
		if (key == null || key.isEmpty() || !keys.add(key)) {
			return this;
		}
		try {
			JSONObject values = operations.optJSONObject(operation);
			if (values == null) {
				values = new JSONObject();
				operations.put(operation, values);
			}
			values.put(key, value);
		} catch (JSONException ignored) {
		}
		return this;
	}
}
