package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.expiry.PacketBuilder;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.lanrinex.pocid.R;
import com.seldezo.platform.App;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pttserver.PeerClient;

/**
 * A contact's profile and its screens: the profile's share button shows the contact's QR code, which encodes
 * the user's link; a report on the contact goes to the abuse-report service, and one that can't be sent says so. A channel's profile lists its top users, whose
 * rows show their names and ranks, and whose reputation (messages sent, as the server counts them) opens from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactProfileTest {
	static Button button(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button b = button(((ViewGroup) view).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	@Test
	public void profileSharesTheContactsQrCode() throws Exception {
		SignedInApp.started();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
		intent.putExtra("type", ProfileActivity.ProfileType.CONTACT.toString());
		intent.putExtra("contact_name", "bob smith");
		intent.putExtra("contact_type", 0);
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		assertEquals("bob smith", profile.getTitle().toString());
		button(profile.getWindow().getDecorView(), App.getNetworkFactory().getString("menu_share")).performClick();
		Intent share = shadowOf(profile).getNextStartedActivity();
		assertEquals(QRCodeDisplayActivity.class.getName(), share.getComponent().getClassName());

		QRCodeDisplayActivity screen = Robolectric.buildActivity(QRCodeDisplayActivity.class, share).setup().get();
		Bitmap qr = screen.bitmap;
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
		assertEquals("http://link.example/users/s?name=bob%20smith", text);
		assertEquals(App.getNetworkFactory().getString("qr_display_description_user"), ((TextView) screen.findViewById(R.id.description)).getText().toString());
	}

	/** A profile request in plain form keeps its body as it is, though given the server's key (as a non-admin's is); the encrypted form seals it. */
	@Test
	public void plainProfileRequestIsNotSealed() throws Exception {
		SignedInApp.started();
		app.transport.api.Authenticator key = new com.seldezo.platform.CryptoProvider().getAuthenticatorHandle();
		byte[] body = "{\"command\":\"get_metadata\",\"users\":[\"bob\"]}".getBytes("UTF-8");
		String plain = new String(PacketBuilder.buildPlainPacket(false, body, "alice", null, null, null, null, null, null, null, key, false), "UTF-8");
		assertTrue(plain, plain.endsWith("\n\n" + new String(body, "UTF-8")) && !plain.contains("\nkey:"));
		assertTrue(new String(PacketBuilder.buildEncryptedPacket(false, body, "alice", null, null, null, null, null, null, null, key, false), "UTF-8").contains("\nkey:"));
	}

	/** The text of the screen's latest popup (the activity's own toasts are popups). */
	public static String popupText() {
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		StringBuilder text = new StringBuilder();
		if (popup != null) {
			AddressBookImportTest.texts(popup.getContentView(), text);
		}
		return text.toString();
	}

	@Test
	public void failedReportTellsTheUser() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class);
			intent.putExtra("type", "user");
			intent.putExtra("user", "bob");
			ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
			assertEquals(App.getNetworkFactory().getString("report_user_title").replace("%name%", "bob"), report.getTitle().toString());
			report.findViewById(R.id.report_spam).performClick();
			String error = App.getNetworkFactory().getString("report_error").replace("%name%", "bob");
			// The abuse-report service can't be reached from here: the screen stays and says so.
			assertTrue(SignedInApp.idleUntil(() -> popupText().contains(error)));
			assertEquals(false, report.isFinishing());
		} finally {
			app.stop();
		}
	}

	@Test
	public void reportOfAUserReachesTheAbuseService() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (ServiceProxy proxy = new ServiceProxy(app.port)) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class);
			intent.putExtra("type", "user");
			intent.putExtra("user", "bob");
			ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
			report.findViewById(R.id.report_hate).performClick();
			// The report service (its fixed host, through ServiceProxy) keeps the report; the screen closes with its result.
			assertTrue(SignedInApp.idleUntil(report::isFinishing));
			assertEquals(24, shadowOf(report).getResultCode());
			Map<String, Object> sent = app.server.abuseReports.get(0);
			assertEquals(List.of("alice", "bob", "hate"), List.of(sent.get("user"), sent.get("reported_user"), sent.get("type")));
		} finally {
			app.stop();
		}
	}

	@Test
	public void channelTopUsersOpenReputation() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.port, "bob", "bob-pw")) {
			bob.ask("{\"command\":\"channel_text_message\",\"to\":\"ops\",\"message\":\"on my way\"}");
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
			intent.putExtra("type", ProfileActivity.ProfileType.CONTACT.toString());
			intent.putExtra("contact_name", "ops");
			intent.putExtra("contact_type", 1);
			ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
			button(profile.getWindow().getDecorView(), App.getNetworkFactory().getString("top_users_global")).performClick();
			Intent next = shadowOf(profile).getNextStartedActivity();
			TopUsersActivity top = Robolectric.buildActivity(TopUsersActivity.class, next).setup().get();
			ListView list = top.getListView();
			assertTrue("top users", SignedInApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
			// The row shows his name and rank.
			View row = list.getAdapter().getView(0, null, list);
			assertEquals("bob", ((TextView) row.findViewById(R.id.name_text)).getText().toString());
			// once (he has no full name), beside his picture
			assertFalse(SignedInApp.shownIn(row, R.id.info_text));
			row.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			assertTrue(row.findViewById(R.id.thumbnail).getMeasuredWidth() > 0);
			assertEquals(App.getNetworkFactory().getString("rep_rank_value").replace("%rank%", "1"),
					((TextView) row.findViewById(R.id.contact_rank)).getText().toString());
			shadowOf(list).performItemClick(0);
			Intent rep = shadowOf(top).getNextStartedActivity();
			assertEquals("bob", rep.getStringExtra("contact_name"));
			ReputationActivity screen = Robolectric.buildActivity(ReputationActivity.class, rep).setup().get();
			View globalRep = screen.findViewById(R.id.rep_all_time_global);
			// bob sent one message, the only one: reputation 1, first place.
			assertTrue("reputation", SignedInApp.idleUntil(() -> globalRep.getVisibility() == View.VISIBLE));
			assertEquals("1", ((TextView) globalRep.findViewById(R.id.value)).getText().toString());
			assertEquals(App.getNetworkFactory().getString("rep_rank_value").replace("%rank%", "1"),
					((TextView) screen.findViewById(R.id.rank_all_time_global).findViewById(R.id.value)).getText().toString());
		} finally {
			app.stop();
		}
	}
}
