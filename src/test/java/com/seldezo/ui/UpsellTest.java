package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Layout;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.lanrinex.pocid.shared.ViewIds;
import com.seldezo.client.accounts.BaseAccount;
import com.seldezo.ui.addons.transform.TransformActivity;
import com.seldezo.ui.addons.transform.TransformFlowViewModel;

import java.util.List;

import app.roster.NewsBotContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The team-network upsell and the transform to a team network. */
@RunWith(RobolectricTestRunner.class)
public class UpsellTest {
	/** The upsell page: the bundled content is listed and its button opens the offer. */
	@Test
	public void upsellListsTheOfferAndOpensIt() throws Exception {
		SignedInApp.started();
		Intent intent = new Intent().putExtra("fromOptions", true);
		ConsumerUpsellActivity screen = Robolectric.buildActivity(ConsumerUpsellActivity.class, intent).setup().get();
		ListView list = screen.findViewById(ViewIds.consumerUpsellContentListView);
		assertTrue(list.getAdapter().getCount() >= 3);
		screen.findViewById(ViewIds.consumerUpsellButton).performClick();
		Intent site = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertTrue(site.getDataString(), site.getDataString().startsWith("https://pttapp.example/?utm_medium=app&utm_source=android"));
	}

	/**
	 * Transform to a team network: the get-started page hands on to the account form; continue checks the
	 * network name with the network service, the contacts page (its rows, first laid out, show name, status and tick in
	 * full) invites the chosen contact, and the service's answer
	 * (the admin's sign-in and the new network's servers) brings the success page with the network's name and address
	 * (on the network's domain, as the form's suffix shows it), whose sign-in button takes the app back to its open main
	 * screen, which leaves the old account and lists the accounts, where one tap on the new network's account signs in.
	 * The news contact isn't offered for the invitation.
	 */
	@Test
	public void transformMakesATeamNetworkWithTheService() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (ServiceProxy proxy = new ServiceProxy(app.server.getPort())) {
			app.client.createContact("bob", false, null, true, false, null);
			assertTrue(SignedInApp.idleUntil(() -> app.client.getContacts().findUser("bob") != null));
			ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
			TransformActivity screen = Robolectric.buildActivity(TransformActivity.class).setup().get();
			TransformFlowViewModel model = TransformActivity.Companion.getModel(screen);
			assertEquals(1, (int) model.getPageIndex().getValue());
			((EditText) screen.findViewById(R.id.page1Name)).setText("Alice A");
			((EditText) screen.findViewById(R.id.page1Email)).setText("alice@example.com");
			((EditText) screen.findViewById(R.id.page1Company)).setText("Acme");
			((EditText) screen.findViewById(R.id.page1Network)).setText("acme");
			assertEquals(".teamradio.example", ((TextView) screen.findViewById(R.id.page1NetworkDomain)).getText().toString());
			screen.findViewById(R.id.page1Button).performClick();
			assertTrue(SignedInApp.idleUntil(() -> model.getPageIndex().getValue() == 2));
			ListView users = screen.findViewById(R.id.page2Users);
			// The page's first layout: each row spans the list, its name and status stand in full, its tick is in sight.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(users.getCount(), users.getChildCount());
			Rect seen = new Rect();
			for (int i = 0; i < users.getChildCount(); i++) {
				View row = users.getChildAt(i);
				assertEquals(users.getWidth(), row.getWidth());
				for (int id : new int[] {R.id.name_text, R.id.info_text}) {
					TextView text = row.findViewById(id);
					assertTrue(text.getText().toString(), text.getWidth() >= Layout.getDesiredWidth(text.getText(), text.getPaint()));
					assertTrue(text.getText().toString(), text.getGlobalVisibleRect(seen) && seen.width() == text.getWidth());
				}
				View tick = row.findViewById(R.id.check);
				assertTrue("tick", tick.isShown() && tick.getGlobalVisibleRect(seen) && seen.width() == tick.getWidth() && seen.width() > 0);
			}
			for (int i = 0; i < users.getCount(); i++) {
				assertNotSame(NewsBotContact.INSTANCE, ((ContactRowView) users.getItemAtPosition(i)).getContact());
				if ("bob".equals(((ContactRowView) users.getItemAtPosition(i)).getContact().getName())) {
					assertTrue(shadowOf(users).performItemClick(i));
					assertTrue("ticked", ((CheckBox) users.getChildAt(i).findViewById(R.id.check)).isChecked());
				}
			}
			assertEquals(1, model.getSelectedUsers().getValue().size());
			screen.findViewById(R.id.page2Button).performClick();
			assertTrue(SignedInApp.idleUntil(() -> model.getPageIndex().getValue() == 3));
			// The form's email is kept for the next time the form opens.
			assertEquals("alice@example.com", model.getModel().getSettings().getEmail());
			// The network's name, and its address, are bold.
			int[] ids = {R.id.page3Subtitle, R.id.page3Info};
			String[] names = {"acme", "acme.teamradio.example"};
			for (int i = 0; i < ids.length; i++) {
				Spanned text = new SpannedString(((TextView) screen.findViewById(ids[i])).getText());
				Object[] bold = text.getSpans(0, text.length(), TextAppearanceSpan.class);
				assertEquals(text.toString(), 1, bold.length);
				assertEquals(names[i], text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());
			}
			assertTrue(proxy.hosts.toString(), proxy.hosts.containsAll(List.of("service.example:443", "teams.example:443")));
			screen.findViewById(R.id.page3ButtonSignIn).performClick();
			Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), signIn.getComponent().getClassName());
			assertTrue(signIn.hasExtra("com.seldezo.SignInScope"));
			assertTrue(screen.isFinishing());
			// The open main screen (a single top) gets the intent; it lists the new network's admin account (work accounts in
			// the stored order); one tap signs in.
			open.newIntent(signIn);
			MainActivity main = open.get();
			ListView accounts = main.findViewById(R.id.login_accounts);
			assertTrue(SignedInApp.idleUntil(accounts::isShown));
			int row = 1;
			while (!((BaseAccount) app.client.getAccounts().getAll()[row - 1]).getServerName().startsWith("acme.")) {
				row++;
			}
			shadowOf(accounts).performItemClick(row);
			assertTrue(SignedInApp.idleUntil(() -> app.client.isSignedIn() && app.client.getAccount().getServerName().startsWith("acme.")));
		} finally {
			app.stop();
		}
	}

	/**
	 * A taken network name: continue stays on the form, and the check made when typing stops puts the free name
	 * the service suggests into the field.
	 */
	@Test
	public void transformOffersAFreeNameForATakenNetwork() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try (ServiceProxy proxy = new ServiceProxy(app.server.getPort())) {
			TransformActivity screen = Robolectric.buildActivity(TransformActivity.class).setup().get();
			TransformFlowViewModel model = TransformActivity.Companion.getModel(screen);
			EditText network = screen.findViewById(R.id.page1Network);
			network.setText("local");
			screen.findViewById(R.id.page1Button).performClick();
			assertTrue(SignedInApp.idleUntil(() -> !model.getChecking().getValue() && "local2".equals(network.getText().toString())));
			assertEquals(1, (int) model.getPageIndex().getValue());
		} finally {
			app.stop();
		}
	}
}
