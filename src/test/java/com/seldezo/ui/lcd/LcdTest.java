package com.seldezo.ui.lcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.roster.Contact;
import app.roster.ContactList;
import app.roster.NewsBotContact;
import app.roster.User;

import com.seldezo.platform.AppGlobals;
import com.seldezo.ui.SignedInApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The vendor keys of a device with the LCD display as the device broadcasts them. The key router keeps the
 * client of the first app started in the test JVM, so this class holds one test.
 */
@RunWith(RobolectricTestRunner.class)
public class LcdTest {
	@Test
	public void usersModeStepsThroughUsers() throws Exception {
		ShadowBuild.setModel("TELO_M5");
		SignedInApp app = SignedInApp.signIn("alice");
		ContactList contacts = app.client.getContacts();
		// The news contact, online once signed in, takes no voice: stepping passes over it.
		assertTrue(SignedInApp.idleUntil(() -> NewsBotContact.INSTANCE.getStatus() == 2));
		// Two channels and two users, all online.
		contacts.addContact(contacts.createContact("07 Base", 1)).setStatus(2);
		contacts.addContact(new User("dave")).setStatus(2);
		contacts.addContact(contacts.createContact("12 Fire", 1)).setStatus(2);
		contacts.addContact(new User("erin")).setStatus(2);
		Context context = RuntimeEnvironment.getApplication();
		Intent sure = new Intent("com.android.action.KEYCODE_SURE").putExtra("pkgname", context.getPackageName());
		Intent p3 = new Intent("android.intent.action.P3.down");
		// SURE turns the mode from recents to channels, then users; P3 steps to the mode's next contact.
		List<Contact> stepped = new ArrayList<>();
		for (Intent key : List.of(sure, sure, p3, p3, p3)) {
			context.sendBroadcast(key);
			// Past the debounce of the device's keys
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			if (key == p3) stepped.add(AppGlobals.getClient().getWorkQueue().getChannel());
		}
		app.stop();
		assertEquals("dave", stepped.get(0).getName());
		assertEquals("erin", stepped.get(1).getName());
		// Then past the channel that follows erin in the roster, offline bob and the news contact, round to dave.
		assertEquals("dave", stepped.get(2).getName());
	}
}
