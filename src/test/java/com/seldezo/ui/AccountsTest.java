package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanrinex.pocid.R;
import com.seldezo.client.accounts.BaseAccount;
import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import pttserver.PeerClient;
import pttserver.Server;

/** The custom network set up from a scanned sign-in code, and several accounts: add, switch, delete. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * The Accounts screen's QR button scans a network's sign-in code; the scanner fetches the code's credentials
	 * (KEY/credentials) and the screen signs in with them. The code's host is the network (its port is not kept), so
	 * the team host reaches the server replacement through ServiceProxy. An unknown key shows the failure text.
	 */
	@Test
	public void scannedNetworkCodeSignsIn() throws Exception {
		Server server = SignedInApp.server();
		int port = server.start(0);
		try (ServiceProxy proxy = new ServiceProxy(port)) {
			ClientCore client = SignedInApp.started();
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
			ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
			AccountsActivity screen = Robolectric.buildActivity(AccountsActivity.class).setup().get();
			screen.findViewById(R.id.accounts_qr).performClick();
			Intent scan = shadowOf(screen).getNextStartedActivity();
			assertEquals(QRCodeCaptureActivity.class.getName(), scan.getComponent().getClassName());

			TextView result = scanned(scan, "http://acme.teamwork.example/app/aso/no-such-key").findViewById(R.id.result_description);
			String failed = App.getNetworkFactory().getString("qr_capture_failed_signin");
			assertTrue(SignedInApp.idleUntil(() -> failed.equals(result.getText().toString())));
			assertTrue("the result shows", result.isShown() && result.getHeight() > 0);

			QRCodeCaptureActivity scanner = scanned(scan, "http://acme.teamwork.example/app/aso/alice-key");
			assertTrue(SignedInApp.idleUntil(scanner::isFinishing));
			shadowOf(screen).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
			assertTrue(SignedInApp.idleUntil(client::isSignedIn));
			assertEquals("alice", client.getAccount().getUsername());
			assertTrue(screen.isFinishing());
		} finally {
			server.stop();
		}
	}

	/** The scanner opened by the intent, its camera's preview showing the code of the text. */
	private static QRCodeCaptureActivity scanned(Intent scan, String text) throws Exception {
		QRCodeCaptureActivity scanner = Robolectric.buildActivity(QRCodeCaptureActivity.class, scan).setup().get();
		scanner.surfaceCreated(((CameraSurfaceView) scanner.findViewById(R.id.preview_view)).getSurfaceView().getHolder());
		Point size = scanner.getCameraManager().getCameraConfig().getPreviewSize();
		shadowOf(scanner.getCameraManager().getCamera()).invokePreviewCallback(ContactLinksTest.frame(text, size.x, size.y));
		return scanner;
	}

	@Test
	public void accountsListSwitchesDeletesAndAdds() throws Exception {
		Server server = SignedInApp.server();
		int port = server.start(0);
		try {
			SignedInApp.signedIn(port, "alice");
			ClientCore client = SignedInApp.signedIn(port, "bob");
			assertEquals("bob", client.getAccount().getUsername());
			App.getConfig().getEnableSharedDeviceAccounts().setValue(true);
			AccountsActivity screen = Robolectric.buildActivity(AccountsActivity.class).setup().get();
			screen.findViewById(R.id.accounts_add).performClick();
			assertEquals(AddAccountActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			ListView list = screen.findViewById(R.id.accounts_list);
			assertEquals(3, list.getAdapter().getCount()); // the work-network header, alice, bob
			int alice = position(client, "alice");
			shadowOf(list).performItemClick(alice);
			// signed in, her session started (its own reload of the list is done)
			assertTrue(SignedInApp.idleUntil(() -> client.isSignedIn() && "alice".equals(client.getAccount().getUsername())
					&& client.getConnectionState() == 2 && client.getContacts().isLoaded()));
			// only the current account's row shows its (checked) radio
			assertTrue(SignedInApp.shownIn(list.getAdapter().getView(alice, null, list), R.id.radio));
			assertFalse(SignedInApp.shownIn(list.getAdapter().getView(position(client, "bob"), null, list), R.id.radio));
			assertRowLaidOut(list, alice);

			list.getOnItemLongClickListener().onItemLongClick(list, null, position(client, "bob"), position(client, "bob"));
			AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
			ListView items = menu.getListView();
			int remove = items.getAdapter().getCount() - 1;
			items.performItemClick(items.getAdapter().getView(remove, null, items), remove, remove);
			SignedInApp.idleUntil(() -> client.getAccounts().getCount() == 1);
			assertFalse(client.getAccounts().contains(new BaseAccount("bob", null, "127.0.0.1:" + port)));
			assertTrue(client.getAccounts().contains(new BaseAccount("alice", null, "127.0.0.1:" + port)));
			assertTrue("bob's row leaves the open list", SignedInApp.idleUntil(() -> list.getAdapter().getCount() == 2));

			// Add -> work network account: carol's wrong password shows its error, alice stays signed in and carol is not stored
			screen.findViewById(R.id.accounts_add).performClick();
			AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
			add.findViewById(R.id.add_account_zellowork).performClick();
			SigninActivity signIn = Robolectric.buildActivity(SigninActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
			TextView error = signIn.findViewById(R.id.login_error);
			EditText password = signIn.findViewById(R.id.login_password_value);
			((EditText) signIn.findViewById(R.id.login_network_value)).setText("127.0.0.1:" + port);
			((EditText) signIn.findViewById(R.id.login_username_value)).setText("carol");
			password.setText("wrong");
			shadowOf(signIn).clickMenuItem(R.id.menu_signin);
			assertTrue(SignedInApp.idleUntil(() -> error.getVisibility() == View.VISIBLE));
			assertEquals(App.getNetworkFactory().getErrorMessage(1, null).toString(), error.getText().toString());
			assertTrue(client.isSignedIn() && "alice".equals(client.getAccount().getUsername()) && client.getConnectionState() == 2);
			try (PeerClient bob = new PeerClient(port, "bob", "bob-pw")) {
				assertFalse("bob sees alice online", "offline".equals(bob.ask("{\"command\":\"find_node\",\"username\":\"alice\"}").get("status")));
			}
			assertFalse(client.getAccounts().contains(new BaseAccount("carol", null, "127.0.0.1:" + port)));
			// her session, once lost, connects again as hers (carol's failed try is not pending)
			client.disconnect();
			assertTrue(SignedInApp.idleUntil(() -> !client.isSignedIn()));
			client.reconnect();
			assertTrue(SignedInApp.idleUntil(() -> client.isSignedIn() && client.getConnectionState() == 2));
			assertEquals("alice", client.getAccount().getUsername());
			// the right password adds carol and signs her in
			password.setText("carol-pw");
			shadowOf(signIn).clickMenuItem(R.id.menu_signin);
			assertTrue(SignedInApp.idleUntil(() -> signIn.isFinishing() && client.isSignedIn() && "carol".equals(client.getAccount().getUsername())));
			assertTrue(client.getAccounts().contains(new BaseAccount("carol", null, "127.0.0.1:" + port)));
			assertEquals(2, client.getAccounts().getCount());
		} finally {
			server.stop();
		}
	}

	/** The rows' landscape layout: bob's row, the current account's, as in portrait. */
	@Test
	@Config(qualifiers = "land")
	public void accountRowsInLandscape() throws Exception {
		Server server = SignedInApp.server();
		int port = server.start(0);
		try {
			SignedInApp.signedIn(port, "alice");
			ClientCore client = SignedInApp.signedIn(port, "bob");
			assertTrue(SeldezoBaseApplication.isLandscape());
			ListView list = Robolectric.buildActivity(AccountsActivity.class).setup().get().findViewById(R.id.accounts_list);
			shadowOf(Looper.getMainLooper()).idle();
			assertRowLaidOut(list, position(client, "bob"));
		} finally {
			server.stop();
		}
	}

	/** Three accounts: every row shows whole, above the ADD and QR buttons in portrait, beside them in landscape. */
	@Test
	public void rowsShowClearOfTheButtons() throws Exception {
		Server server = SignedInApp.server();
		int port = server.start(0);
		try {
			SignedInApp.signedIn(port, "alice");
			SignedInApp.signedIn(port, "bob");
			ClientCore client = SignedInApp.signedIn(port, "carol");
			App.getConfig().getEnableSharedDeviceAccounts().setValue(true);
			for (String orientation : new String[] {"port", "land"}) {
				RuntimeEnvironment.setQualifiers(orientation);
				RuntimeEnvironment.getApplication().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
				assertEquals("land".equals(orientation), SeldezoBaseApplication.isLandscape());
				AccountsActivity screen = Robolectric.buildActivity(AccountsActivity.class).setup().get();
				shadowOf(Looper.getMainLooper()).idle();
				ListView list = screen.findViewById(R.id.accounts_list);
				Rect shown = onScreen(list);
				for (String name : new String[] {"alice", "bob", "carol"}) {
					View row = list.getChildAt(position(client, name) - list.getFirstVisiblePosition());
					assertTrue(orientation + ": " + name + "'s row shows whole", row != null && shown.contains(onScreen(row)));
					for (int button : new int[] {R.id.accounts_add, R.id.accounts_qr}) {
						assertFalse(orientation + ": " + name + "'s row clear of the buttons", Rect.intersects(onScreen(row), onScreen(screen.findViewById(button))));
					}
				}
			}
		} finally {
			server.stop();
		}
	}

	/** The view's bounds in its window. */
	private static Rect onScreen(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
	}

	/**
	 * The current account's row as the list lays it out: its picture shows at the left, its name and network stacked
	 * beside it where the list's divider starts, and its radio inside the row, right of the texts.
	 */
	private static void assertRowLaidOut(ListView list, int position) {
		ViewGroup row = (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
		Rect picture = bounds(row, R.id.thumbnail), name = bounds(row, R.id.name), info = bounds(row, R.id.info), radio = bounds(row, R.id.radio);
		assertTrue("the picture shows", SignedInApp.shownIn(row, R.id.thumbnail) && picture.width() > 0 && picture.height() > 0);
		assertTrue("name and network beside the picture", SignedInApp.shownIn(row, R.id.info) && name.left >= picture.right && info.left == name.left && info.top >= name.bottom);
		assertEquals("the texts start where the divider does", ((LayerDrawable) list.getDivider()).getLayerInsetLeft(0), name.left);
		assertTrue("the radio in its row, right of the texts", SignedInApp.shownIn(row, R.id.radio)
				&& new Rect(0, 0, row.getWidth(), row.getHeight()).contains(radio) && radio.left >= Math.max(name.right, info.right));
	}

	/** The view's bounds in the row's coordinates. */
	private static Rect bounds(ViewGroup row, int id) {
		View view = row.findViewById(id);
		Rect bounds = new Rect(0, 0, view.getWidth(), view.getHeight());
		row.offsetDescendantRectToMyCoords(view, bounds);
		return bounds;
	}

	/** Work-network accounts are listed under their header in the stored order. */
	private static int position(ClientCore client, String username) {
		Object[] all = client.getAccounts().getAll();
		for (int i = 0; i < all.length; i++) {
			if (username.equals(((BaseAccount) all[i]).getUsername())) {
				return i + 1;
			}
		}
		throw new AssertionError(username + " is not stored");
	}
}
