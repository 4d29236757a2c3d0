// Stand-in for the Amplitude SDK's tracking options under the shortened name the app imports
// (f.b.d.q): each of b() to i() leaves one device or location field out of tracked events.
// See f.b.d.d.
package f.b.d;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class q {
	private final boolean[] disabled = new boolean[8];

	public q b() { return disable(0); }
	public q c() { return disable(1); }
	public q d() { return disable(2); }
	public q e() { return disable(3); }
	public q f() { return disable(4); }
	public q g() { return disable(5); }
	public q h() { return disable(6); }
	public q i() { return disable(7); }

	private q disable(int field) {
		disabled[field] = true;
		return this;
	}

	/** Adds the fields that are still tracked to an event. */
	void a(JSONObject event) throws JSONException {
		Object[][] fields = {
			{"device_brand", Build.BRAND},
			{"device_manufacturer", Build.MANUFACTURER},
			{"device_model", Build.MODEL},
			{"os_name", "android"},
			{"os_version", Build.VERSION.RELEASE},
			{"language", Locale.getDefault().getLanguage()},
			{"country", Locale.getDefault().getCountry()},
			{"platform", "Android"},
		};
		for (int n = 0; n < fields.length; n++) {
			if (!disabled[n] && fields[n][1] != null) {
				event.put((String) fields[n][0], fields[n][1]);
			}
		}
	}
}
