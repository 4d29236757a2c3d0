package app.zenvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import com.seldezo.core.UiMode;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.plugins.PlugInRegistry;
import com.seldezo.ui.SeldezoBaseApplication;
import com.zenvovo.imda.sdk.aidl.IMdaEventCallback;
import com.zenvovo.imda.sdk.aidl.IMdaIdentityService;
import com.zenvovo.imda.sdk.common.MdaSdkResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The single sign-on plug-in (J50): with the identity app installed, it offers SSO sign-in and warns when that app holds no credentials. */
@RunWith(RobolectricTestRunner.class)
public class SingleSignOnTest {
	/** The identity app's service as the test's device has it: signed in to no account, so it has no credentials. */
	private static final class IdentityServiceWithoutCredentials extends Binder implements IMdaIdentityService {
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

	@Test
	public void identityAppWithoutCredentialsOffersSsoAndWarns() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo identityApp = new PackageInfo();
		identityApp.packageName = "com.zenvovo.imda";
		shadowOf(context.getPackageManager()).installPackage(identityApp);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.zenvovo.imda", "com.zenvovo.imda.sdk.MdaIdentityService"), new IdentityServiceWithoutCredentials());
		for (int i = 0; i < 40 && !SeldezoBaseApplication.getInstance().isReady(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(100);
		}
		assertTrue("app ready", SeldezoBaseApplication.getInstance().isReady());
		assertTrue(PlugInRegistry.getManager().getSignInModes().getValue().contains(UiMode.zwSignIn));
		String warning = AppGlobals.getStrings().getString("sso_no_valid_credentials_warning_text");
		boolean shown = false;
		for (Notification n : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
			shown |= warning.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE));
		}
		assertTrue("no-credentials warning", shown);
	}
}
