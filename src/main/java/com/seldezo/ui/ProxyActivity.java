/*
 * Invisible activity that handles its launching intent once and then finishes within the same
 * onCreate call. A vendor camera-key action is sent back out as a broadcast. Headset web or voice
 * search actions are replayed as a release of the currently active PTT button through the key
 * input handler. Any other intent is routed by its extras to an update task, the battery or
 * overlay settings screen, or by its data URI to the link and invite router. Nothing is kept
 * between launches.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.Contact;
import com.seldezo.platform.App;
import com.seldezo.platform.input.KeyInputHandler;
import com.seldezo.platform.input.SimulatedPttButton;
import com.seldezo.platform.input.SeldezoSimulatedKeyEvent;
import com.seldezo.pttbuttons.ButtonEvent;
import com.seldezo.pttbuttons.ButtonSourceType;
import app.core.audio.AudioRouter;
import app.invite.InviteHandler;

/**
 * An invisible activity that handles proxied intents (camera key events, headset web search
 * actions, update, battery optimization and overlay notifications, links) and finishes immediately.
 */

@SuppressLint("Registered")
public class ProxyActivity extends SeldezoActivityBase {

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The theme is applied before super.onCreate so the window is created translucent; the
    // overridden setTheme below swaps the id for one of the app's invisible styles.
    setTheme(android.R.style.Theme_Translucent_NoTitleBar);
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    if(intent != null) {
      String action = intent.getAction();
      // Actions are compared with equalsIgnoreCase on the constant, so a null action is not an
      // error and falls through to the extras branch.
      if ("com.kyocera.intent.EXTEND_ACTION_CAMERAKEYEVENT".equalsIgnoreCase(action)) {
        // proxying Kyocera camera key messages back as broadcasts
        sendBroadcast(new Intent(intent.getAction()));
      } else if (!("android.speech.action.WEB_SEARCH".equalsIgnoreCase(action) || "android.speech.action.VOICE_SEARCH_HANDS_FREE".equalsIgnoreCase(action))) {
        if (intent.getBooleanExtra("com.seldezo.fromUpdate", false)) {
          // The update work is handed to the application's posting method with zero delay instead
          // of running inline in onCreate.
          SeldezoBaseApplication.getInstance().postDelayedRunnable(new ProxyUpdateRunnable(this), 0);
        } else {
          // Extras are checked in a fixed order, so when several flags are set only the first
          // match takes effect: update, then battery, then overlay.
          if (intent.getBooleanExtra("com.seldezo.fromBatteryOptimizations", false)) {
            ListViews.openBatterySettings(this);
            // The service instance may be absent, in which case settings still open but no
            // notification is hidden.
            Svc svc = Svc.getInstance();
            if (svc != null) {
              svc.hideBatteryNotification(true);
            }
          } else if (intent.getBooleanExtra("com.seldezo.fromDrawOverlays", false)) {
            ListViews.openOverlaySettings(this);
            Svc svc = Svc.getInstance();
            if (svc != null) {
              svc.hideOverlayNotification(true);
            }
          } else {
            Uri data = intent.getData();
            // The URI is first offered as an app URI; only when that handler returns false is it
            // treated as an invite link.
            if (data != null && !InviteHandler.LinkRouter.INSTANCE.handleSeldezoUri(data, this)) {
              InviteHandler.LinkRouter.INSTANCE.handleLinkInvite(data, this);
            }
          }
        }
      } else {
        // Web search and voice search actions sent by a headset button are handled
        // as events of the active PTT button.
        KeyInputHandler engine = Analytics.getKeyInputHandler();
        Contact activeContact;
        // Without a running app there is no active button, so the whole headset branch does
        // nothing.
        if (App.getRunning()) {
          activeContact = App.getPttButtons().getController();
        } else {
          activeContact = null;
        }
        if (engine != null && activeContact != null) {
          // A standard headset gets a simulated hook key-up that carries the search action; any
          // other button type gets a simulated RELEASED event, and both stand in for the key up
          // the headset did not send.
          if (activeContact.getType() == ButtonSourceType.Headset1) {
            App.getCoreSettings().log("(MEDIA KEY) Web search " + action + " from a standard headset");
            engine.onKeyEvent(new SeldezoSimulatedKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, action));
          } else {
            App.getCoreSettings().log("(MEDIA KEY) Web search " + action + " instead of key up");
            engine.dispatchButtonEvent(
              new SimulatedPttButton(activeContact, ButtonEvent.State.RELEASED, 0),
              null
            );
          }
          // Activity is marked on both paths, while the audio queue is flushed only for buttons
          // that ask for background handling and only when a router exists.
          engine.markActivity();
          if (activeContact.shouldHandleInBackground()) {
            AudioRouter router = Analytics.getAudioRouter();
            if (router != null) {
              router.flushQueue();
            }
          }
        }
      }
    }

    // closing this empty activity immediately
    finish();
  }

  /**
   * The passed id is ignored: the light-theme setting is stored first and then chooses between the
   * white and black invisible styles.
   */
  @Override
  public void setTheme(int resid) {
    setLightTheme(App.config.getLightTheme().getValue());
    super.setTheme(isLightTheme() ? R.style.Invisible_White : R.style.Invisible_Black);
  }
}
