// Stand-in for FirebaseRemoteConfigSettings of the Firebase Remote Config SDK (com.google.firebase:
// firebase-config), which no registry here serves: the fetch settings, built by its Builder.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

	private FirebaseRemoteConfigSettings() {
	}

	public static class Builder {

		public FirebaseRemoteConfigSettings build() {
			return new FirebaseRemoteConfigSettings();
		}
	}
}
