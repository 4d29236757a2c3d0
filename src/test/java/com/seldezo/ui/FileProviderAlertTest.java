package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The alert-sound provider: the call-alert notification channel's sound is served by FileProviderAlert. */
@RunWith(RobolectricTestRunner.class)
public class FileProviderAlertTest {
	@Test
	public void callAlertChannelSoundOpensThroughTheProvider() throws Exception {
		SignedInApp.started();
		Context context = RuntimeEnvironment.getApplication();
		NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel(context.getPackageName() + ".call_alert");
		assertNotNull("call_alert channel", channel);
		assertEquals("com.lanrinex.pocid.alert", channel.getSound().getAuthority());
		// The player opens the channel's sound as an asset descriptor (left open: closing one needs java.io opened to Robolectric).
		AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(channel.getSound(), "r");
		InputStream in = fd.createInputStream();
		byte[] header = new byte[4];
		assertEquals(4, in.read(header));
		assertEquals("RIFF", new String(header, "US-ASCII"));
	}
}
