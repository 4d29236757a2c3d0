// Stand-in for FirebaseRemoteConfig of the Firebase Remote Config SDK (com.google.firebase:
// firebase-config), which no registry here serves. There is no Remote Config server to fetch
// from: a fetch completes with nothing new, so the values are the in-app defaults that the app
// sets, once activated the same way as fetched ones.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

	private static FirebaseRemoteConfig instance;

	private final Map<String, Object> defaults = new HashMap<>();
	private final Map<String, Object> fetched = new HashMap<>();
	private final Map<String, Object> active = new HashMap<>();
	private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null) {
			instance = new FirebaseRemoteConfig();
		}
		return instance;
	}

	public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
		this.settings = settings;
		return Tasks.forResult(null);
	}

	public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
		this.defaults.clear();
		if (defaults != null) {
			this.defaults.putAll(defaults);
		}
		return Tasks.forResult(null);
	}

	/** Fetches the server's values; with no server here, none arrive and the fetch succeeds. */
	public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
		return Tasks.forResult(null);
	}

	/** Makes the last fetched values active; answers whether that changed them. */
	public synchronized Task<Boolean> activate() {
		boolean changed = !active.equals(fetched);
		active.clear();
		active.putAll(fetched);
		return Tasks.forResult(changed);
	}

	public synchronized boolean getBoolean(String key) {
		Object value = active.containsKey(key) ? active.get(key) : defaults.get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && "true".equalsIgnoreCase(value.toString().trim());
	}
}
