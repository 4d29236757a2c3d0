package com.seldezo.universalapkplugin;

import static org.junit.Assert.assertFalse;
import com.seldezo.ui.SignedInApp;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;


import com.seldezo.platform.AppGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Data migration between installs (J47): an install that is not signed in asks only a sender with the expected signing key to export. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
	private static boolean logged(String text) {
		for (String line : AppGlobals.getCoreSettings().getEntries(0).getLogs()) {
			if (line.contains(text)) return true;
		}
		return false;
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
