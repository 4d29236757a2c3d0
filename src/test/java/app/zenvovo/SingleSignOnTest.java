package app.zenvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import com.seldezo.client.core.ClientCore;
import com.seldezo.core.UiMode;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.plugins.PlugInRegistry;
import com.seldezo.ui.SeldezoBaseApplication;
import com.seldezo.ui.SignedInApp;
import com.seldezo.ui.notifications.NotificationIconReceiver;
import com.zenvovo.imda.sdk.MdaSdk;
import com.zenvovo.imda.sdk.aidl.IMdaEventCallback;
import com.zenvovo.imda.sdk.aidl.IMdaIdentityService;
import com.zenvovo.imda.sdk.client.IMdaClient;
import com.zenvovo.imda.sdk.client.callbacks.IMdaServiceConnectionListener;
import com.zenvovo.imda.sdk.common.MdaEvent;
import com.zenvovo.imda.sdk.common.MdaSdkResult;
import com.zenvovo.imda.sdk.models.IMdaUserIdentity;
import com.zenvovo.imda.sdk.utils.secure.SecureString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pttserver.Accounts;
import pttserver.Server;

/** The single sign-on plug-in: with the identity app installed, it offers SSO sign-in, signs in with the credentials that app holds, and warns when it holds none. */
@RunWith(RobolectricTestRunner.class)
public class SingleSignOnTest {
	/** The identity app's service as the test's device has it: signed in to no account, so it has no credentials. */
	private static class IdentityServiceWithoutCredentials extends Binder implements IMdaIdentityService {
		IdentityServiceWithoutCredentials() { attachInterface(this, "com.zenvovo.imda.sdk.aidl.IMdaIdentityService"); }
		@Override public IBinder asBinder() { return this; }
		@Override public long checkCanSetUserCredentials() { return MdaSdkResult.success.getId(); }
		@Override public long getMdaState() { return 0; }
		@Override public long getServerApiVersion() { return 1; }
		@Override public long getUserCredentials(List<String> fields, Map credentials) { return MdaSdkResult.noUserAppCredentials.getId(); }
		@Override public Map getUserIdentity() { return null; }
		@Override public void log(int severity, String message) { }
		@Override public long setUserCredentials(Map credentials) { return MdaSdkResult.success.getId(); }
		@Override public void subscribeForMdaEvents(IMdaEventCallback callback) { }
		@Override public void unsubscribeFromMdaEvents(IMdaEventCallback callback) { }
	}

	/** Installs the identity app on the test's device with the given service. */
	private static Context installIdentityApp(IBinder service) {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo identityApp = new PackageInfo();
		identityApp.packageName = "com.zenvovo.imda";
		shadowOf(context.getPackageManager()).installPackage(identityApp);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.zenvovo.imda", "com.zenvovo.imda.sdk.MdaIdentityService"), service);
		return context;
	}

	/** The identity app holds bob's credentials for the server replacement: the client's sign-in (the status notification action) signs bob in with them. */
	@Test
	public void storedCredentialsSignIn() throws Exception {
		Server server = new Server(Accounts.parse("{\"network\":\"local\",\"users\":[{\"username\":\"bob\",\"password\":\"bob-pw\"}]}"));
		int port = server.start(0);
		try {
			Context context = installIdentityApp(new IdentityServiceWithoutCredentials() {
				@SuppressWarnings("unchecked")
				@Override public long getUserCredentials(List<String> fields, Map credentials) {
					credentials.put("username", new SecureString("bob/127.0.0.1:" + port));
					credentials.put("password", new SecureString("bob-pw"));
					return MdaSdkResult.success.getId();
				}
			});
			assertTrue("app ready", SignedInApp.idleUntil(() -> SeldezoBaseApplication.getInstance().isReady()));
			context.sendBroadcast(new Intent(context, NotificationIconReceiver.class).putExtra("com.seldezo.toggleStatus", true));
			ClientCore client = AppGlobals.getClient();
			assertTrue("signed in", SignedInApp.idleUntil(() -> client.isSignedIn() && client.getConnectionState() == 2));
			assertEquals("bob", client.getOwnUsername());
		} finally {
			server.stop();
		}
	}

	/** The identity app's service whose user signs in later: it then holds credentials and tells its subscribers. */
	private static final class IdentityServiceSigningInLater extends IdentityServiceWithoutCredentials {
		final Map<String, String> stored = new java.util.HashMap<>();
		IMdaEventCallback subscriber;

		@SuppressWarnings("unchecked")
		@Override public long getUserCredentials(List<String> fields, Map credentials) {
			if (stored.isEmpty()) {
				return MdaSdkResult.noUserAppCredentials.getId();
			}
			stored.forEach((k, v) -> credentials.put(k, new SecureString(v)));
			return MdaSdkResult.success.getId();
		}

		@Override public void subscribeForMdaEvents(IMdaEventCallback callback) { subscriber = callback; }

		@Override public long setUserCredentials(Map credentials) {
			credentials.forEach((k, v) -> stored.put((String) k, ((SecureString) v).toInsecureString()));
			return MdaSdkResult.success.getId();
		}
	}

	/** The app's own sign-in is handed to the identity app (user/network and the account's password hash), so SSO can sign in later. */
	@Test
	public void ownSignInIsHandedToIdentityApp() throws Exception {
		IdentityServiceSigningInLater identity = new IdentityServiceSigningInLater();
		installIdentityApp(identity);
		SignedInApp app = SignedInApp.signIn("alice");
		try {
			assertTrue("pushed", SignedInApp.idleUntil(() -> !identity.stored.isEmpty()));
			// The account's network is its host (BaseAccount keeps the host of the network's address).
			assertEquals("alice/127.0.0.1", identity.stored.get("username"));
			assertEquals("alice-pw", identity.stored.get("password"));
		} finally {
			app.stop();
		}
	}

	/** The identity app's user signs in after the app started (its "user data ready" event): the client's sign-in then uses the new credentials. */
	@Test
	public void identityAppSignInLaterIsUsed() throws Exception {
		Server server = new Server(Accounts.parse("{\"network\":\"local\",\"users\":[{\"username\":\"bob\",\"password\":\"bob-pw\"}]}"));
		int port = server.start(0);
		try {
			IdentityServiceSigningInLater identity = new IdentityServiceSigningInLater();
			Context context = installIdentityApp(identity);
			assertTrue("subscribed", SignedInApp.idleUntil(() -> SeldezoBaseApplication.getInstance().isReady() && identity.subscriber != null));
			identity.stored.put("username", "bob/127.0.0.1:" + port);
			identity.stored.put("password", "bob-pw");
			identity.subscriber.onEvent(MdaEvent.userDataReady.getId());
			shadowOf(Looper.getMainLooper()).idle();
			context.sendBroadcast(new Intent(context, NotificationIconReceiver.class).putExtra("com.seldezo.toggleStatus", true));
			ClientCore client = AppGlobals.getClient();
			assertTrue("signed in", SignedInApp.idleUntil(() -> client.isSignedIn() && client.getConnectionState() == 2));
			assertEquals("bob", client.getOwnUsername());
		} finally {
			server.stop();
		}
	}

	/** The identity app's user read twice, once with his name in other letters' case and another display name, is one user: a set of identities finds him. */
	@Test
	public void sameUserInOtherCaseIsOneIdentity() throws Exception {
		String[][] reads = {{"Bob", "Bob B."}, {"bob", "bob"}};
		int[] read = {0};
		Context context = installIdentityApp(new IdentityServiceWithoutCredentials() {
			@SuppressWarnings("unchecked")
			@Override public Map getUserIdentity() {
				String[] user = reads[read[0]++ % 2];
				return new java.util.HashMap<>(Map.of("username", new SecureString(user[0]), "displayName", new SecureString(user[1]), "domain", new SecureString("local")));
			}
		});
		IMdaClient client = MdaSdk.createClient(context);
		client.connect(new IMdaServiceConnectionListener() {
			@Override public void onConnected() { }
			@Override public void onConnectionFailed(MdaSdkResult result) { }
			@Override public void onDisconnected() { }
		});
		assertTrue("connected", SignedInApp.idleUntil(() -> SeldezoBaseApplication.getInstance().isReady() && client.isConnected()));
		java.util.Set<IMdaUserIdentity> users = new java.util.HashSet<>(List.of(client.getUserIdentity()));
		assertTrue(users.contains(client.getUserIdentity()));
	}

	@Test
	public void identityAppWithoutCredentialsOffersSsoAndWarns() throws Exception {
		Context context = installIdentityApp(new IdentityServiceWithoutCredentials());
		SignedInApp.started();
		assertTrue(PlugInRegistry.getManager().getSignInModes().getValue().contains(UiMode.zwSignIn));
		String warning = AppGlobals.getStrings().getString("sso_no_valid_credentials_warning_text");
		boolean shown = false;
		for (Notification n : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
			shown |= warning.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE));
		}
		assertTrue("no-credentials warning", shown);
	}
}
