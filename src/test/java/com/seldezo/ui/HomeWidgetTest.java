package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.roster.Contact;
import app.roster.User;
import app.text2.Strings;

import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.audio.ToneAudio;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import pttserver.PeerClient;

/**
 * The home-screen widget: the host adds it through the manifest's provider, the app draws its state, and a
 * tap on it comes back to the provider, which opens the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // draws real pixels, so the icons can be checked
public class HomeWidgetTest {
	@Test
	@Config(qualifiers = "xxhdpi")
	public void widgetShowsOfflineAndItsTapOpensTheApp() throws Exception {
		assertTrue(SignedInApp.idleUntil(() -> SeldezoBaseApplication.getInstance().isReady()));
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
		int id = host.createWidget(com.seldezo.client.ui.WidgetProvider.class, R.layout.widget);
		shadowOf(Looper.getMainLooper()).idle();

		View widget = host.getViewFor(id);
		assertEquals(AppGlobals.getNetworkFactory().getString("status_offline"),
				((TextView) widget.findViewById(R.id.name)).getText().toString());
		// CAMERA and OPEN fill their slots: each shape reaches down to the slot's bottom and out to its right.
		for (int slot : new int[] { R.id.send_picture, R.id.open_seldezo }) {
			Bitmap icon = ((BitmapDrawable) ((ImageView) widget.findViewById(slot)).getDrawable()).getBitmap();
			assertTrue(icon.getPixel(icon.getWidth() / 2, icon.getHeight() * 11 / 12) != 0 && icon.getPixel(icon.getWidth() * 11 / 12, icon.getHeight() / 2) != 0);
		}

		widget.findViewById(R.id.talk_group).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
	}

	private static String title(ShadowAppWidgetManager host, int id) {
		return ((TextView) host.getViewFor(id).findViewById(R.id.name)).getText().toString();
	}

	/** Taps the row of the named contact in the first list under root that shows it. */
	private static boolean tapContact(View root, String name) {
		if (root instanceof ListView) {
			ListView list = (ListView) root;
			for (int row = 0; row < list.getCount(); row++) {
				Contact contact = ListViews.getContactAt(list, (int) list.getItemIdAtPosition(row));
				if (contact != null && name.equals(contact.getName())) return list.performItemClick(null, row, list.getItemIdAtPosition(row));
			}
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (tapContact(((ViewGroup) root).getChildAt(i), name)) return true;
			}
		}
		return false;
	}

	/**
	 * Signed in, the widget leaves "offline"; its contact picker (its tab strip's Users tab) binds bob, whom it keeps
	 * through the launcher's update; its talk button starts a message to him and, tapped again, ends it.
	 */
	@Test
	public void widgetFollowsTheSignInShowsItsContactAndTalks() throws Exception {
		ToneAudio.microphone(true);
		SignedInApp.started();
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
		int id = host.createWidget(com.seldezo.client.ui.WidgetProvider.class, R.layout.widget);
		SignedInApp signedIn = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(signedIn.server.getPort(), "bob", "bob-pw")) {
			Strings strings = AppGlobals.getNetworkFactory();
			assertTrue("signed in", SignedInApp.idleUntil(() -> strings.getString("not_selected").equals(title(host, id))));
			User contact = signedIn.online(bob, "bob");
			// Unbound, it shows the selection: bob on his talk page, none after Back, and bob again on the next one.
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			for (int i = 0; i < 2; i++) {
				SignedInApp.tapRow(main.get(), "bob");
				assertTrue("bob's talk page", SignedInApp.idleUntil(() -> ContactNames.getContactDisplayName(contact).equals(title(host, id))));
				main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				assertTrue("after Back", SignedInApp.idleUntil(() -> strings.getString("not_selected").equals(title(host, id))));
			}
			main.destroy();

			host.getViewFor(id).findViewById(R.id.profile_wrapper).performClick();
			Intent pick = shadowOf(app).getNextStartedActivity();
			com.seldezo.sdk.Activity picker = Robolectric.buildActivity(com.seldezo.sdk.Activity.class, pick).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			// The tab strip (its tabs in its inner layout): recents, users, channels.
			ViewGroup tabs = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.Tabs)).getChildAt(0);
			assertEquals(3, tabs.getChildCount());
			assertEquals(strings.getString("contacts_users"), ((TextView) tabs.getChildAt(1).findViewById(R.id.text)).getText().toString());
			tabs.getChildAt(1).performClick();
			assertTrue("bob picked", SignedInApp.idleUntil(() -> tapContact(picker.findViewById(R.id.Pager), "bob")));
			assertEquals(ContactNames.getContactDisplayName(contact), title(host, id));

			app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, com.seldezo.client.ui.WidgetProvider.class)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(ContactNames.getContactDisplayName(contact), title(host, id));

			host.getViewFor(id).findViewById(R.id.talk_group).performClick();
			assertTrue("talking", SignedInApp.idleUntil(() -> signedIn.client.getAudio().getOutgoingMessage() != null));
			assertNotNull("bob hears it", bob.pushed("message", new ArrayList<>()));
			TextView status = host.getViewFor(id).findViewById(R.id.status);
			assertTrue("shown as talking", SignedInApp.idleUntil(() -> strings.getString("talk_now").contentEquals(status.getText())));
			host.getViewFor(id).findViewById(R.id.talk_group).performClick();
			assertTrue("ended", SignedInApp.idleUntil(() -> signedIn.client.getAudio().getOutgoingMessage() == null));
		} finally {
			signedIn.stop();
		}
	}
}
