package com.seldezo.ui.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.AppGlobals;
import com.seldezo.ui.ContactNames;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.ServiceProxy;
import com.seldezo.ui.SignedInApp;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.roster.NewsBotContact;

/**
 * News and announcements: the start hands the client to NewsManager, which puts the news contact in the
 * contact list and brings it online when the account signs in; the loader brings the network's news into its history.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	@Test
	public void newsContactIsListedAndComesOnlineWithTheSignIn() throws Exception {
		SignedInApp signedIn = SignedInApp.signIn("alice");
		try {
			ClientCore client = AppGlobals.getClient();
			assertSame(NewsBotContact.INSTANCE, client.getContactList().getContact(NewsBotContact.INSTANCE.getId()));
			// Set on the main thread once the sign-in's event reaches NewsManager.
			assertTrue(SignedInApp.idleUntil(() -> NewsBotContact.INSTANCE.getStatus() == 2));
		} finally {
			signedIn.server.stop();
		}
	}

	/**
	 * With news enabled by the remote config (what a fetched config gives; its default is off), the next sign-in's
	 * session start (event 0) builds the loader and its signed-in event starts it: it fetches the network's news from
	 * the news service (its fixed host, through ServiceProxy) and keeps each announcement as a message of the news
	 * contact, listed on its history page; the contact is named "Seldezo News" in the lists and on that page.
	 */
	@Test
	public void announcementIsFetchedIntoTheNewsContactsHistory() throws Exception {
		SignedInApp signedIn = SignedInApp.signIn("alice");
		try (ServiceProxy proxy = new ServiceProxy(signedIn.server.getPort())) {
			FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("enable_newsbot", true, "delay_newsbot_until_activity", false));
			signedIn.server.announce("Radio check at 9");
			signedIn.server.announce("Gate 4 closed");
			ClientCore client = AppGlobals.getClient();
			com.seldezo.client.accounts.BaseAccount alice = client.getAccount();
			client.signOut();
			assertTrue(SignedInApp.idleUntil(() -> !client.hasAccount()));
			client.login(alice); // as a tap on her row of the accounts page
			assertTrue(SignedInApp.idleUntil(client::isSignedIn));
			assertTrue(SignedInApp.idleUntil(() -> client.getHistory().loadPage(NewsBotContact.INSTANCE, 0, 10, -1, null).getSource().size() == 2));
			// Its row in the lists and its history page's title (DetailsView) name it.
			assertEquals("Seldezo News", ContactNames.getContactDisplayName(NewsBotContact.INSTANCE));
			assertEquals("Seldezo News", ContactNames.getNameOrDefault(NewsBotContact.INSTANCE));
			// The news contact's history page lists it.
			MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertTrue(screen.onContactMenuItem(NewsBotContact.INSTANCE, R.id.menu_open_history, null, null));
			ListView list = screen.findViewById(R.id.details_history_list);
			assertTrue(SignedInApp.idleUntil(() -> list.getCount() == 2));
			String rows = texts(list.getAdapter().getView(0, null, list)) + texts(list.getAdapter().getView(1, null, list));
			assertTrue(rows, rows.contains("Radio check at 9") && rows.contains("Gate 4 closed"));
		} finally {
			signedIn.server.stop();
		}
	}

	/** The texts of a view and the views inside it. */
	static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			b.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return b.toString();
	}
}
