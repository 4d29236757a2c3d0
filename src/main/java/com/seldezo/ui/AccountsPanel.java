/*
 * Shows the sign-in page's account list with floating add and QR-scan buttons, as one LoginPanel
 * that MainActivity drives. Reloading is lazy: events that may change the list set needsRefresh,
 * and refreshIfNeeded reloads only while the panel is visible, so a hidden panel catches up on a
 * later onShow, onPause or onRefresh. A QR scan comes back through onActivityResult, which may
 * start a sign-in; canClose refuses while signingIn is set. clear unhooks the observer and size
 * events and drops the views, and reload, setScope, onSizeChanged and updateButtonVisibility check
 * for those null views.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanrinex.pocid.R;
import com.seldezo.client.accounts.AccountUtils;
import com.seldezo.client.core.AccountStore;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ConnectCallback;
import com.seldezo.core.AccountInfo;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.core.signin.SignInContext;
import com.seldezo.core.signin.SignInMethod;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.AppInfo;
import com.seldezo.ui.viewevents.ViewSizeListener;

import app.roster.Contact;
import app.events.Event;
import settings.SettingEntry;
import app.text2.Strings;
import app.text.TextBuilders;

import java.util.ArrayList;

public class AccountsPanel extends LoginPanel implements ViewSizeListener {
   private FloatingActionButton addButton;
   private ListViewAccounts accountsList;
   private LinearLayoutEx buttonBar;
   private TextView emptyView;
   /**
    * Shared-device-accounts setting, observed so the add button's visibility follows it; clear
    * resets and drops it.
    */
   private SettingEntry<Boolean> loginState;
   /**
    * Set when the list may be stale; refreshIfNeeded clears it only when it actually reloads, so a
    * request made while hidden waits for the next call made while visible.
    */
   private boolean needsRefresh;
   private FloatingActionButton qrButton;
   /**
    * True from the start of a QR sign-in until its callback reports an error or a cancel.
    */
   private boolean signingIn;

   public AccountsPanel(MainActivity activity, ViewGroup group, ClientCore client) {
      super(activity, group, client);
      this.accountsList = (ListViewAccounts)group.findViewById(R.id.login_accounts);
      this.emptyView = (TextView)group.findViewById(R.id.login_empty);
      this.buttonBar = (LinearLayoutEx)group.findViewById(R.id.login_buttons);
      this.addButton = (FloatingActionButton)this.buttonBar.findViewById(R.id.login_add);
      this.qrButton = (FloatingActionButton)this.buttonBar.findViewById(R.id.login_qr);
      // ListView shows emptyView in place of the rows when it has no items; onLocalize sets its
      // text.
      this.accountsList.setEmptyView(this.emptyView);
      // Registers this panel for the bar's size changes, which onSizeChanged turns into the list's
      // bottom overscroll.
      this.buttonBar.setSizeEvents(this);
      FloatingActionButton button = this.addButton;
      IconStyle style = IconStyle.WHITE;
      button.setImageDrawable(IconHelper.loadDrawable("ic_add_lg", style));
      this.addButton.setOnClickListener(new LoginClickListener(this));
      this.qrButton.setImageDrawable(IconHelper.loadDrawable("ic_qrcode_lg", style));
      this.qrButton.setOnClickListener(new NetworkCodeClickListener(activity));
      this.loginState = AppGlobals.getPreferences().getEnableSharedDeviceAccounts();
      this.loginState.addObserver(
         new AddButtonVisibilityObserver(this)
      );
      // Applies the button visibility for the current app and setting state.
      refreshButtons(this);
   }

   private void refreshIfNeeded() {
      // Both must hold; while hidden the flag stays set, and a second call while visible finds it
      // clear and does nothing.
      if (this.visible && this.needsRefresh) {
         this.needsRefresh = false;
         this.accountsList.reloadItems();
      }

   }

   @SuppressLint({"RestrictedApi"})
   private void updateButtonVisibility() {
      if (this.buttonBar != null) {
         byte visibility;
         // The add button is hidden (8 is View.GONE) only when the app is not ready and
         // shared-device accounts are off; either one alone shows it (0 is View.VISIBLE). E.g. app
         // not ready with the setting on gives visible.
         if (!AppInfo.isAppReady() && !AppGlobals.getPreferences().getEnableSharedDeviceAccounts().getValue().booleanValue()) {
            visibility = 8;
         } else {
            visibility = 0;
         }

         this.addButton.setVisibility(visibility);
         // The QR button is made visible in every case.
         this.qrButton.setVisibility(0);
      }
   }

   @Override
   public boolean canClose() {
      // XOR with true negates, so the panel can close unless a QR sign-in is in progress.
      return this.signingIn ^ true;
   }

   @Override
   public boolean canGoBack() {
      return false;
   }

   @Override
   public void clear() {
      super.clear();
      // Rows are recycled before the list reference is dropped below.
      ContactRow.recycleList(this.accountsList);
      SettingEntry<Boolean> state = this.loginState;
      if (state != null) {
         // A second clear finds loginState null and skips this step.
         state.reset();
         this.loginState = null;
      }

      // Unhooks the size callback before the bar reference is dropped.
      this.buttonBar.setSizeEvents(null);
      this.accountsList = null;
      this.emptyView = null;
      this.buttonBar = null;
      this.addButton = null;
      this.qrButton = null;
   }

   @Override
   public Contact getContact() {
      return null;
   }

   @Override
   public boolean isEnabled() {
      return true;
   }

   @Override
   public boolean isLoading() {
      return false;
   }

   @Override
   public boolean isVisible() {
      return this.visible;
   }

   @Override
   public void onDestroy() {
   }

   @Override
   public void onDetach() {
   }

   @Override
   public void onHide() {
   }

   @Override
   public void onInit() {
   }

   @Override
   public void onLocalize() {
      // Marks the list stale and reloads it if visible, then sets the localized texts; each view
      // is null-checked because clear may already have dropped it.
      this.needsRefresh = true;
      this.refreshIfNeeded();
      Strings strings = AppGlobals.getStrings();
      TextView empty = this.emptyView;
      if (empty != null) {
         empty.setText(strings.getString("accounts_empty"));
      }

      ImageButton button = this.addButton;
      if (button != null) {
         button.setContentDescription(strings.getString("accounts_add"));
      }

      button = this.qrButton;
      if (button != null) {
         button.setContentDescription(strings.getString("accounts_scan_qr_code"));
      }

   }

   @Override
   public void onNavigation(Event event) {
      // Does nothing once clear has dropped the activity.
      if (this.activity != null) {
         int type = event.getType2();
         // Types 0, 1 and 66 fall through to the single refresh at the end; 2, 22 and 23 refresh
         // and return early; any other type returns without touching the list. E.g. type 22 sets
         // needsRefresh and reloads if visible.
         if (type != 0 && type != 1) {
            if (type == 2 || type == 22 || type == 23) {
               this.needsRefresh = true;
               this.refreshIfNeeded();
               this.refreshIfNeeded();
               return;
            }

            if (type != 66) {
               return;
            }
         }

         this.needsRefresh = true;
         this.refreshIfNeeded();
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      return false;
   }

   @Override
   public void onPause() {
      // The screen is reported to analytics only while visible; the pending-reload check runs
      // either way.
      if (this.visible) {
         Analytics.getInstance().trackScreen("/Accounts", null);
      }

      this.refreshIfNeeded();
   }

   @Override
   public void onFocusChanged(boolean focused) {
   }

   @Override
   public void onContactsChanged(ArrayList entries) {
   }

   @Override
   public void onReset() {
   }

   @Override
   public void onSetup() {
   }

   @Override
   public void onShow() {
      // Runs any reload postponed while hidden, then reports the screen view if visible.
      this.refreshIfNeeded();
      if (this.visible) {
         Analytics.getInstance().trackScreen("/Accounts", null);
      }
   }

   @Override
   public void onSignOut() {
   }

   @Override
   public void onStart() {
   }

   @Override
   public void onRefresh() {
      this.refreshIfNeeded();
   }

   @Override
   public void reload(boolean full) {
      if (this.accountsList != null) {
         // Rows are recycled, the adapter is removed and needsRefresh is set, so the list is
         // rebuilt from scratch.
         ContactRow.recycleList(this.accountsList);
         this.accountsList.setAdapter(null);
         this.needsRefresh = true;
         SeldezoActivityBase activity = this.activity;
         if (activity != null) {
            Drawable divider = SeldezoBaseApplication.getInstance().createDividerDrawable(false, true, false);
            // The scroll position is saved before the divider is replaced and restored after it.
            this.accountsList.saveScrollPosition();
            this.accountsList.setDivider(divider);
            this.accountsList.setDividerHeight(SeldezoBaseApplication.getDividerHeight());
            this.accountsList.restoreScrollPosition();
            // isPortrait is negated, so landscape passes true to both overscroll lookups.
            int top = SeldezoBaseApplication.getOverscrollTop(!activity.isPortrait());
            int bottom = SeldezoBaseApplication.getOverscrollBottom(!activity.isPortrait());
            this.accountsList.setBaseTopOverscroll(top);
            this.accountsList.setBaseBottomOverscroll(bottom);
         }

         // Reloads now only if visible; otherwise the rebuild waits for onShow, onPause or
         // onRefresh.
         this.refreshIfNeeded();
      }
   }

   public void setScope(AccountStore store) {
      if (this.accountsList != null) {
         // Ignored after clear, when the list is gone.
         this.accountsList.setScope(store);
      }
   }

   @Override
   public void setVisible(boolean visible) {
      // Only stores the flag; a pending reload waits for the next refreshIfNeeded call.
      this.visible = visible;
   }

   @Override
   public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
      final MainActivity activity = this.activity;
      // 16 is the result code QRCodeCaptureCallback.onCredentials sets together with the extras
      // read below; any other code, or no activity after clear, returns false.
      if (resultCode != 16) {
         return false;
      } else if (activity == null) {
         return false;
      } else {
         final String url = data.getStringExtra("com.seldezo.networkUrl");
         // When the app is ready and its default send target is restricted, a code for a network
         // other than that target's country is refused with a toast; true is still returned
         // because the result was handled.
         if (AppInfo.isAppReady()) {
            AccountInfo info = this.client.getDefaultSendTarget();
            if (info.isRestricted() && !AccountUtils.isSameNetwork(url, info.getCountry())) {
               TextBuilders.showToast("qr_capture_invalid_signin", activity);
               return true;
            }
         }

         // Only error and cancel reset signingIn, and error also shows a download-error toast;
         // getName reports the scanned URL.
         ConnectCallback callback = new ConnectCallback() {
            @Override
            public void onError(ConnectCallback.ErrorReason reason) {
               AccountsPanel.this.signingIn = false;
               TextBuilders.showToast("initial_setup_download_error", activity);
            }

            @Override
            public String getName() {
               return url;
            }

            @Override
            public void onCancel() {
               AccountsPanel.this.signingIn = false;
            }
         };
         // Set before signIn is called, so canClose refuses from the moment the sign-in starts.
         this.signingIn = true;
         // Username and password come from the extras the capture callback filled; the sign-in is
         // tagged with the QR method.
         this.client.signIn(url, data.getStringExtra("username"), data.getStringExtra("password"), false, false, false, SeldezoBaseApplication.getInstance(), callback, null, new SignInContext(SignInMethod.QR, null, null));
         return true;
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      return false;
   }

   @Override
   public void onSizeChanged(View view, int width, int height) {
      // view is the button bar registered in the constructor; its height becomes the list's bottom
      // overscroll.
      ListViewEx list = this.accountsList;
      if (list != null) {
         list.setOverscrollBottom(height);
      }
   }

   public static void refreshButtons(AccountsPanel panel) {
      panel.updateButtonVisibility();
   }
}
