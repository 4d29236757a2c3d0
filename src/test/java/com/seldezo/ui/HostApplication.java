package com.seldezo.ui;

import com.google.firebase.FirebaseApp;

/**
 * The application as the host starts it. On a device, Firebase's init provider runs before Application.onCreate;
 * Robolectric creates no content provider, so this does that step first.
 */
public class HostApplication extends SeldezoApplication {
	@Override
	public void onCreate() {
		FirebaseApp.initializeApp(this);
		// A device hands an empty bundle when no management app set restrictions; Robolectric's default is null.
		org.robolectric.Shadows.shadowOf((android.content.RestrictionsManager) getSystemService(RESTRICTIONS_SERVICE))
				.setApplicationRestrictions(new android.os.Bundle());
		super.onCreate();
		// Crashlytics' handler waits on its own thread before passing a crash on; print it first.
		Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
			error.printStackTrace();
			next.uncaughtException(thread, error);
		});
	}

	/**
	 * The test's end: its session's relay stops, and its screens leave the app's listeners (a static list, which also holds the app's own), so that what its
	 * client tells later (a server stopped at its end) reaches no screen while the next test's app loads its settings.
	 */
	@Override
	public void onTerminate() {
		app.expiry.RelayServer.getInstance().stop();
		try {
			java.lang.reflect.Field field = SeldezoBaseApplication.class.getDeclaredField("listeners");
			field.setAccessible(true);
			java.util.List<?> listeners = (java.util.List<?>) field.get(null);
			synchronized (listeners) {
				listeners.removeIf(listener -> listener instanceof android.app.Activity);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onTerminate();
	}
}
