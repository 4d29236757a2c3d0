package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: the host creates the application and launches MainActivity; once the application has
 * created its client (after the Firebase config step), the main screen finishes creating, starts the service
 * and, with no account yet, opens the welcome screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startReachesFirstScreenAndService() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		for (int i = 0; i < 30 && !SeldezoBaseApplication.getInstance().isInitialized(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SeldezoBaseApplication.getInstance().isReady());

		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent service = app.getNextStartedService();
		while (service != null && !Svc.class.getName().equals(service.getComponent().getClassName())) {
			service = app.getNextStartedService();
		}
		assertNotNull(service);
		Robolectric.buildService(Svc.class, service).create().startCommand(0, 1);
		assertNotNull(Svc.getInstance());

		Intent screen = app.getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), screen.getComponent().getClassName());
	}
}
