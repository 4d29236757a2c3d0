package com.seldezo.ui.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.AppGlobals;
import com.seldezo.ui.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.roster.NewsBotContact;

/**
 * News and announcements (J33): the start hands the client to NewsManager, which puts the news contact in the
 * contact list and brings it online when the account signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	@Test
	public void newsContactIsListedAndComesOnlineWithTheSignIn() throws Exception {
		SignedInApp signedIn = SignedInApp.signIn("alice");
		try {
			ClientCore client = AppGlobals.getClient();
			assertSame(NewsBotContact.INSTANCE, client.getContactList().getContact(NewsBotContact.INSTANCE.getId()));
			assertEquals(2, NewsBotContact.INSTANCE.getStatus());
		} finally {
			signedIn.server.stop();
		}
	}
}
