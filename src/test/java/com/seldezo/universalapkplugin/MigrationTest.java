package com.seldezo.universalapkplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import com.seldezo.ui.SignedInApp;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import app.device.UriUtils;

import com.lanrinex.pocid.R;
import com.seldezo.client.accounts.BaseAccount;
import com.seldezo.platform.AppGlobals;
import com.seldezo.ui.MainActivity;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Data migration between installs: a signed-in install's export reaches a new install, which signs in with it; an
 * install that is not signed in asks only a sender with the expected signing key to export.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
	private static boolean logged(String text) {
		for (String line : AppGlobals.getCoreSettings().getEntries(0).getLogs()) {
			if (line.contains(text)) return true;
		}
		return false;
	}

	/**
	 * The signed-in install, asked to export, hands its accounts with its account's network config and address; the new
	 * install (here the same app once that account is signed out and deleted) imports them and signs in with one. The
	 * partner packages are installed with certificates that carry the keys that the app expects of them.
	 */
	@Test
	public void exportReachesNewInstallThatSignsIn() throws Exception {
		SignedInApp app = SignedInApp.signIn("alice");
		try {
			Context context = RuntimeEnvironment.getApplication();
			install(context, "com.example.pocid", POCID_KEY);
			install(context, "net.loudtalks", CLIENT_KEY);
			BaseAccount alice = app.client.getAccount();
			context.sendBroadcast(new Intent("com.seldezo.universalapkplugin.EXPORT").setPackage(context.getPackageName()));
			assertTrue(SignedInApp.idleUntil(() -> sent("com.seldezo.universalapkplugin.IMPORT") != null));
			Intent handed = sent("com.seldezo.universalapkplugin.IMPORT");
			JSONObject data = new JSONObject(UriUtils.INSTANCE.readUriAsString(context, handed.getData()));
			assertEquals(alice.getLabel(), data.getString("config"));
			assertEquals(new JSONObject(alice.getLabel()).getString("web"), data.getString("network"));

			// The new install: no account, not signed in; the sender's beacon makes it ask the sender, whose data arrives.
			PluginAccess.INSTANCE.getEnvironment().getAccountService().logout(alice, null);
			assertTrue(SignedInApp.idleUntil(() -> !app.client.isSignedIn() && app.client.getAccounts().getCount() == 0));
			// The main screen shows its (empty) accounts page; another screen (as the sign-in screen) covers it while the import comes.
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			assertTrue("accounts page", SignedInApp.idleUntil(main.get().findViewById(R.id.login_buttons)::isShown));
			main.pause().stop();
			context.sendBroadcast(new Intent("com.seldezo.universalapkplugin.BEACON").setPackage(context.getPackageName()));
			// The handed IMPORT goes to the receiver that Android resolves for it in this app (Robolectric registers
			// manifest receivers with their actions alone, so they match no intent that carries data).
			Intent imported = new Intent(handed).setPackage(context.getPackageName());
			ActivityInfo receiver = context.getPackageManager().queryBroadcastReceivers(imported, 0).get(0).activityInfo;
			context.sendBroadcast(imported.setClassName(receiver.packageName, receiver.name));
			assertTrue(SignedInApp.idleUntil(() -> app.client.getAccounts().getCount() == 1));
			// Robolectric hands the FINISH meant for the sender to this same app, which marks its data handed over.
			assertTrue(SignedInApp.idleUntil(() -> AppGlobals.getConfig().getBooleanValue("dataExported")));

			// Back: the main screen's accounts page lists alice; a tap on her row signs her in.
			main.restart().start().resume();
			ListView accounts = main.get().findViewById(R.id.login_accounts);
			assertTrue("accounts page", SignedInApp.idleUntil(accounts::isShown));
			assertEquals(2, accounts.getAdapter().getCount()); // the work-network header, alice
			shadowOf(accounts).performItemClick(1);
			assertTrue(SignedInApp.idleUntil(() -> app.client.isSignedIn() && app.client.getConnectionState() == 2));
			assertEquals("alice", app.client.getAccount().getUsername());
		} finally {
			app.stop();
		}
	}

	private static Intent sent(String action) {
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(sent.getAction())) return sent;
		}
		return null;
	}

	private static final String CLIENT_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAizDAt+Ki6tROCMCZdsIZLF5nx/zb4ZZ+s4cFsNZEW3kf/doszLtOsMSLPEv0LixIspLPljQribY9yldwKtdNy/skO813P3EepOxkGeDXj+X6Cl3RENEljiPqaeqx9yoyyTjRfoafbdBRxUrveMlLA3D9OU6ACqRFa6AUlW5kY2IXzI3ZNCp89FYgZzyJJJM2yIs9tXoDnF/5pu6FWENZjQ2DhD57AXUPxmBKoDC30tcKaOWxqbZ/S08hLFqsiNtL6MSn6BxwRvKTDNBdoRnmcYadT2/7cJ5s8TYKaKdptu+/xOYRHYN6FMFXCHec3UpfeJcBiEyyEaAoxjyLsSkZ7QIDAQAB";
	private static final String POCID_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAi3r1yevMhOsyHGpBsMqFBRjdLx4Ci63Hk0TpyI3bYWtejsLFXFfhT/NjznYcnNCeRy1pok17kUNuZOK9Pf9PmMLZH6ulW44FM68nkE0kHxUemiN0jHchJ54/B8ea440HWJzQ5XaMzCOJAYIJcR+yQGq3VDK/lNuylDRFunDJxoxCWZfYFdpmkFJ8JZSdi6Lx9tqXbFaUOVwwK/SbVjKKe3KmrVf8O0rcSHvFuKo+AnjivWzU+zT4y7OW5s8Bj6AAXFYEPxmliEBd/JVJLHsPFX+I2fO8lWpjE2swBkD/pmwYesJzjayLZsnVMvf2v3gp52ulPyrIMlmBq6lApR1rxQIDAQAB";

	/** Installs a partner package signed with a certificate that carries the partner's public key. */
	private static void install(Context context, String packageName, String publicKey) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
		X500Principal name = new X500Principal("CN=" + packageName);
		cert.setSerialNumber(BigInteger.ONE);
		cert.setIssuerDN(name);
		cert.setSubjectDN(name);
		cert.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		cert.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		cert.setPublicKey(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
		cert.setSignatureAlgorithm("SHA256WithRSA");
		PackageInfo partner = new PackageInfo();
		partner.packageName = packageName;
		partner.signatures = new Signature[] { new Signature(cert.generate(generator.generateKeyPair().getPrivate()).getEncoded()) };
		shadowOf(context.getPackageManager()).installPackage(partner);
	}

	@Test
	public void senderWithAnotherKeyIsNotAskedToExport() throws Exception {
		SignedInApp.started();
		Context context = RuntimeEnvironment.getApplication();
		// A package under the sender's name but signed with another key is installed; the system announces it.
		PackageInfo impostor = new PackageInfo();
		impostor.packageName = "net.loudtalks";
		impostor.signatures = new Signature[] { new Signature("3082010a0282010100") };
		shadowOf(context.getPackageManager()).installPackage(impostor);
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:net.loudtalks")));
		// The would-be sender answers with an IMPORT of its data anyway.
		context.sendBroadcast(new Intent("com.seldezo.universalapkplugin.IMPORT", Uri.parse("content://net.loudtalks.uniapk/export.json"))
				.setClass(context, MigrationReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logged("net.loudtalks bad signature"));
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			assertFalse("EXPORT asked of " + sent.getPackage(), "com.seldezo.universalapkplugin.EXPORT".equals(sent.getAction()));
		}
		// The IMPORT from a sender it never asked is not read (reading that uri would log "Import failed").
		assertFalse(logged("(UNIAPK) Import failed"));
	}
}
