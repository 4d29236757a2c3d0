package com.seldezo.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A vendor SOS key's broadcast starts the emergency (EmergencyTest covers the rest of the emergency). */
@RunWith(RobolectricTestRunner.class)
public class SosButtonTest {
	/** The SOS key counts down on the emergency channel, and the countdown running out starts the emergency. */
	@Test
	public void sosBroadcastStartsTheEmergency() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try {
			EmergencyTest.emergencyChannel(app.client);
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.seldezo.intent.buttonSOS.down"));
			assertTrue("countdown", SignedInApp.idleUntil(app.client.getEmergency()::isCountdownActive));
			assertTrue("started", SignedInApp.idleUntil(app.client.getEmergency()::isActive));
		} finally {
			app.stop();
		}
	}
}
