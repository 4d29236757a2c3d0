package com.seldezo.ui.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import app.roster.ChannelWithSettings;

import com.lanrinex.pocid.R;
import com.seldezo.platform.App;
import com.seldezo.ui.ContactProfileTest;
import com.seldezo.ui.DetailsView;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.SignedInApp;

import java.util.List;

import com.seldezo.platform.audio.ToneAudio;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import pttserver.PeerClient;

/** The floating PTT overlay, alice signed in to the server replacement, bob a second user on it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // draws real pixels, so the icons can be checked
public class OverlayTest {
	/** The main screen starts the overlay service; the channel's overlay is shown (the talk page's overlay button), and a tap on it talks on the channel (its look shows it, its label readable), a second tap ends the message, which reaches bob there. */
	@Test
	@Config(qualifiers = "xxhdpi")
	public void overlayTapTalksToItsContact() throws Exception {
		ToneAudio.microphone(false);
		ShadowSettings.setCanDrawOverlays(true);
		SignedInApp app = SignedInApp.signIn("alice");
		try (PeerClient bob = new PeerClient(app.server.getPort(), "bob", "bob-pw")) {
			assertTrue(SignedInApp.idleUntil(app.client::isConnectedToServer));
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			Intent started;
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
					&& !OverlayService.class.getName().equals(started.getComponent().getClassName())) {
				// the other services the start asked for
			}
			assertNotNull("overlay service started", started);
			Robolectric.buildService(OverlayService.class, started).create();
			// bob, whose client plays amr and opus, is on the channel
			bob.subscribe();
			bob.ask("{\"command\":\"status_update\",\"status\":\"online\",\"codec\":[\"amr\",\"opus\"]}");
			bob.ask("{\"command\":\"channel_connect\",\"name\":\"ops\"}");
			ChannelWithSettings ops = app.client.addChannel("ops", "", true, true, null);
			assertTrue(SignedInApp.idleUntil(() -> ops.getStatus() == 2));
			// the talk page's overlay button (XoloButtonListener) shows the selected contact's overlay
			main.openContact(ops, null, null, DetailsView.ContactMenuMode.NORMAL);
			assertTrue(SignedInApp.idleUntil(() -> app.client.getSelection().getContact() == ops));
			main.findViewById(R.id.details_button_xolo).performClick();
			assertTrue("the channel's overlay", SignedInApp.idleUntil(() -> overlayButton() != null));
			View overlay = overlayButton();
			// Its status icon fills its slot: the disc reaches down near the slot's bottom.
			Drawable icon = ((TextView) overlay).getCompoundDrawables()[0];
			Bitmap drawn = Bitmap.createBitmap(icon.getBounds().width(), icon.getBounds().height(), Bitmap.Config.ARGB_8888);
			icon.draw(new Canvas(drawn));
			assertTrue(drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() * 5 / 6) != 0);
			int idle = color(overlay);
			int label = ((TextView) overlay).getCurrentTextColor();
			tap(overlay);
			assertTrue("talking on the channel", SignedInApp.idleUntil(() -> app.client.getAudio().getOutgoingMessage() != null
					&& app.client.getAudio().getOutgoingMessage().getContact() == ops));
			// It looks talking; its label, in the talking colour or (once its style is refreshed) the resting one, reads on it.
			assertTrue("talking look", SignedInApp.idleUntil(() -> color(overlay) != idle));
			assertTrue(ColorUtils.calculateContrast(((TextView) overlay).getCurrentTextColor(), color(overlay)) >= 4.5);
			assertTrue(ColorUtils.calculateContrast(label, color(overlay)) >= 4.5);
			Thread.sleep(1000);
			tap(overlay);
			assertTrue(SignedInApp.idleUntil(() -> app.client.getAudio().getOutgoingMessage() == null));
			List<?> messages = (List<?>) bob.ask("{\"command\":\"load_history\",\"channel\":\"ops\"}").get("messages");
			assertEquals(1, messages.size());
			assertEquals("audio", ((Map<?, ?>) messages.get(0)).get("type"));
			// A long press shows, in a toast, how the overlay talks.
			long now = SystemClock.uptimeMillis();
			overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
			String hint = App.getNetworkFactory().getString("overlay_toggle_only").replace("%channel%", "");
			assertTrue(SignedInApp.idleUntil(() -> hint.equals(ContactProfileTest.popupText().trim())));
		} finally {
			app.stop();
		}
	}

	/** The overlay's window, as the window manager holds it. */
	static View overlayButton() {
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (v instanceof OverlayButton) {
				return v;
			}
		}
		return null;
	}

	/** The colour of the overlay's background shape, opaque. */
	private static int color(View overlay) {
		return ColorUtils.setAlphaComponent(((GradientDrawable) overlay.getBackground()).getColor().getDefaultColor(), 255);
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}
}
