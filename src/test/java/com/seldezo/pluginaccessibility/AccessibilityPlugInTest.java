package com.seldezo.pluginaccessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import com.seldezo.ui.SignedInApp;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;


import app.text2.Strings;
import com.seldezo.client.core.Contact;
import com.seldezo.platform.App;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.buttons.HardwarePttButton;
import com.seldezo.platform.plugins.PlugInEnvironmentHolder;
import com.seldezo.plugins.AbstractPlugInNotification;
import com.seldezo.plugins.PlugInNotification;
import com.seldezo.plugins.PlugInNotificationDialogActivity;
import com.seldezo.ui.settings.root.SettingsRootActivity;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Hardware keys through accessibility and the plug-in dialog that asks for it, in the app's texts, also once hidden. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityPlugInTest {
	@Test
	public void enabledServicePassesBackgroundKeysToTheApp() throws Exception {
		SignedInApp.started();
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				context.getPackageName() + "/" + HardwareAccessibilityService.class.getName());
		HardwareAccessibilityService service = Robolectric.buildService(HardwareAccessibilityService.class).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		// No screen is shown (the tracker forgets screens that earlier tests of this JVM left open, as a new process would):
		// the app is in the background, and the key goes to its key handler (Back is deferred there).
		AppGlobals.getActivityTracker().reset();
		assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void newHardwareButtonPromptsForTheServiceSettings() throws Exception {
		SignedInApp.started();
		Activity screen = Robolectric.buildActivity(SettingsRootActivity.class).setup().get();
		// A hardware key is added as a PTT button; the plug-in asks to turn the accessibility service on.
		App.pttButtons.isButtonAllowed(new HardwarePttButton("hw1", "27", Contact.Mode.HOLD_TO_TALK, true), false);
		shadowOf(Looper.getMainLooper()).idle();
		Intent dialogIntent = shadowOf(screen).getNextStartedActivity();
		assertNotNull("prompt", dialogIntent);
		assertEquals(PlugInNotificationDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
		PlugInNotificationDialogActivity prompt = Robolectric.buildActivity(PlugInNotificationDialogActivity.class, dialogIntent).setup().get();
		// A refresh of the shown prompt (as when the app's start completes) rebuilds its dialog; the prompt stays.
		((AbstractPlugInNotification) PlugInEnvironmentHolder.getEnvironment().getNotificationManager()
				.findById(dialogIntent.getStringExtra("com.seldezo.plugins.DIALOG_ID"))).refresh();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("prompt kept", prompt.isFinishing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Its texts are the app's, looked up by their keys.
		Strings texts = AppGlobals.getNetworkFactory();
		assertEquals(texts.getString("accessibility_dialog_title"), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		assertEquals(texts.getString("accessibility_dialog_body"), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals(texts.getString("overlay_permission_settings"), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
		assertTrue(prompt.isFinishing());
	}

	@Test
	public void promptHiddenBeforeItsScreenOpensClosesTheScreen() throws Exception {
		SignedInApp.started();
		Activity screen = Robolectric.buildActivity(SettingsRootActivity.class).setup().get();
		App.pttButtons.isButtonAllowed(new HardwarePttButton("hw2", "28", Contact.Mode.HOLD_TO_TALK, true), false);
		shadowOf(Looper.getMainLooper()).idle();
		Intent dialogIntent = shadowOf(screen).getNextStartedActivity();
		// The plug-in hides its dialog before the screen comes up: the screen finds no dialog, closes, and goes away cleanly.
		PlugInEnvironmentHolder.getEnvironment().getNotificationManager().findById(dialogIntent.getStringExtra("com.seldezo.plugins.DIALOG_ID")).setVisible(false);
		ActivityController<PlugInNotificationDialogActivity> prompt = Robolectric.buildActivity(PlugInNotificationDialogActivity.class, dialogIntent).setup();
		assertTrue(prompt.get().isFinishing());
		prompt.pause().stop().destroy();
	}

	@Test
	public void promptHiddenWhileShownIsDismissedOnce() throws Exception {
		SignedInApp.started();
		Activity screen = Robolectric.buildActivity(SettingsRootActivity.class).setup().get();
		App.pttButtons.isButtonAllowed(new HardwarePttButton("hw3", "29", Contact.Mode.HOLD_TO_TALK, true), false);
		shadowOf(Looper.getMainLooper()).idle();
		Intent dialogIntent = shadowOf(screen).getNextStartedActivity();
		ActivityController<PlugInNotificationDialogActivity> prompt = Robolectric.buildActivity(PlugInNotificationDialogActivity.class, dialogIntent).setup();
		PlugInNotification notification = PlugInEnvironmentHolder.getEnvironment().getNotificationManager().findById(dialogIntent.getStringExtra("com.seldezo.plugins.DIALOG_ID"));
		// The plug-in hides its shown prompt: the screen closes, and the plug-in hears of the dismissal once.
		Function1<PlugInNotification.Dismissal, Unit> listener = notification.getDismissListener();
		AtomicInteger dismissals = new AtomicInteger();
		notification.setDismissListener(dismissal -> {
			dismissals.incrementAndGet();
			return listener.invoke(dismissal);
		});
		notification.setVisible(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prompt.get().isFinishing());
		prompt.pause().stop().destroy();
		assertEquals(1, dismissals.get());
	}
}
