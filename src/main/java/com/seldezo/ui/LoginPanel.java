package com.seldezo.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.seldezo.client.core.ClientCore;

import app.roster.Contact;
import app.events.Event;

import java.util.ArrayList;

/**
 * Base for panels on the login screen. clear() nulls activity and container but leaves client set,
 * so the helpers below check activity before using it.
 */
abstract class LoginPanel {
   boolean active;
   MainActivity activity;
   final ClientCore client;
   ViewGroup container;
   boolean visible;

   LoginPanel(MainActivity activity, ViewGroup container, ClientCore client) {
      this.activity = activity;
      this.container = container;
      this.client = client;
   }

   public abstract boolean canClose();

   public abstract boolean canGoBack();

   /**
    * After this call the panel must not touch activity or container. Subclasses release their own
    * views on top of this.
    */
   public void clear() {
      this.activity = null;
      this.container = null;
   }

   /**
    * Clears the current dialog only when it is this exact instance, so dismissing a stale dialog
    * never drops a newer one.
    */
   void dismissDialog(Dialog dialog) {
      SeldezoActivityBase activity = this.activity;
      if (activity != null) {
         Dialog current = activity.currentDialog2;
         if (current != null && dialog == current) {
            activity.currentDialog2 = null;
         }

      }
   }

   public abstract Contact getContact();

   public abstract boolean isEnabled();

   public abstract boolean isLoading();

   public abstract boolean isVisible();

   public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

   public abstract void onContactsChanged(ArrayList<AppBarItem> entries);

   public abstract boolean onContextItemSelected(MenuItem item);

   protected abstract void onDestroy();

   public abstract void onDetach();

   public abstract void onFocusChanged(boolean focused);

   public abstract void onHide();

   public abstract void onInit();

   public abstract void onLocalize();

   public abstract void onNavigation(Event event);

   public abstract boolean onOptionsItemSelected(MenuItem item);

   public abstract void onPause();

   void onRestoreState(Bundle state) {
   }

   void saveState(Bundle state) {
   }

   /**
    * Returns true when the panel handled the back action itself; by default that is canGoBack,
    * which ends a panel's own state (a search, for one) and reports whether it did.
    */
   public boolean onBack() {
      return canGoBack();
   }

   public void onResume() {
   }

   // A page is at its top level unless it shows one of its own sub-screens (DetailsView's tabs).
   public boolean isTopLevel() {
      return true;
   }

   // MainActivity.updateActionBar: the up arrow shows while the page is below its top level.
   public boolean showsHomeUp() {
      return !isTopLevel();
   }

   // MainActivity.updateActionBar: the options menu shows when no up arrow does.
   public boolean showsOptionsMenu() {
      return !showsHomeUp();
   }

   // Notifications MainActivity hands on to every panel; a panel overrides the ones it needs.
   // setActive carries the application's mute state (SeldezoBaseApplication.onMuteChanged).
   void setActive(boolean muted) {
   }

   void onAfterShow() {
   }

   void onLowMemory() {
   }

   void onMenuOpened() {
   }

   void onMenuClosed() {
   }

   void onOrientationChanged(boolean portrait) {
   }

   public abstract void onRefresh();

   public abstract void onReset();

   public abstract void onSetup();

   public abstract void onShow();

   public abstract void onSignOut();

   public abstract void onStart();

   public abstract void reload(boolean full);

   /**
    * Records the dialog as current. Does nothing once clear() has nulled the activity.
    */
   void setDialog(Dialog dialog) {
      SeldezoActivityBase activity = this.activity;
      if (activity != null) {
         activity.currentDialog2 = dialog;
      }

   }

   public abstract void setVisible(boolean visible);

   void notifyActivity() {
      MainActivity activity = this.activity;
      if (activity != null) {
         activity.onUiRefresh();
      }

   }
}
