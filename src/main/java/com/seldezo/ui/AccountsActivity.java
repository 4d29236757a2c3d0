/*
 * Shows the list of accounts with add and QR-scan buttons. It reacts to client events through
 * setData, and to child-screen results, including QR sign-in, through onActivityResult. Reloading
 * goes through one gate: callers set pendingRefresh and call refreshAccounts, which reloads only
 * while the activity is resumed. A refresh requested while paused is therefore applied by
 * onResume. onCreate validates the layout, wires the list callbacks, buttons and setting observer,
 * and then runs updateButtons, onStartupComplete and onPortraitChanged. onDestroy undoes the
 * observer and size callback and nulls the views, which later callbacks treat as "do nothing".
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.events.Event;
import settings.SettingEntry;
import app.text2.Strings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanrinex.pocid.R;
import com.seldezo.client.accounts.BaseAccount;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ConnectCallback;
import com.seldezo.core.AccountInfo;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.core.signin.SignInContext;
import com.seldezo.core.signin.SignInMethod;
import com.seldezo.core.signin.SignInSource;
import com.seldezo.platform.App;
import com.seldezo.platform.AppInfo;
import com.seldezo.platform.PlatformService;
import com.seldezo.ui.viewevents.ViewSizeListener;

public class AccountsActivity extends SeldezoActivity implements ViewSizeListener {

    private ListViewAccounts accountsList;
    private TextView emptyView;
    private LinearLayoutEx buttonsLayout;
    private FloatingActionButton addButton;
    private FloatingActionButton qrButton;
    private SettingEntry<Boolean> addAllowedObserver;
    private boolean welcome;
    /**
     * Set whenever the list should reload, and cleared only when a reload actually happens.
     */
    private boolean pendingRefresh;
    /**
     * Set when an account action needs sign-in, while the signing-out message is showing. The next
     * event of type 0 then dismisses it and leaves this screen.
     */
    private boolean signingOut;

    /**
     * The activity finishes only if a launch intent exists; otherwise it stays open.
     */
    private void openMainActivity() {
        Intent intent = App.getLaunchIntent();
        if (intent != null) {
            disableWindowAnimations();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * All three conditions must hold. A missing list (after onDestroy) or a paused activity leaves
     * pendingRefresh set for a later call.
     */
    void refreshAccounts() {
        if ((isResumed()) && (pendingRefresh) && (accountsList != null)) {
            pendingRefresh = false;
            accountsList.reloadItems();
        }
    }

    @SuppressLint("RestrictedApi")
    private void updateButtons() {
        if (buttonsLayout == null) {
            return;
        }

        // The add button shows when AppInfo.isAppReady() is true or the shared-device-accounts
        // setting is on. The QR button is always shown.
        boolean shown = AppInfo.isAppReady() || App.getConfig().getEnableSharedDeviceAccounts().getValue();
        addButton.setVisibility(shown ? View.VISIBLE : View.GONE);

        qrButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPortraitChanged() {
        if (accountsList == null) {
            return;
        }

        // Rows are recycled and the adapter is detached before the divider and overscroll are
        // restyled. pendingRefresh makes refreshAccounts rebuild the list afterwards.
        ContactRow.recycleList(accountsList);
        accountsList.setAdapter(null);
        pendingRefresh = true;

        Drawable divider = SeldezoBaseApplication.getInstance().createDividerDrawable(false, true, false);
        // The scroll position is saved and restored around the divider change so the list does not
        // jump.
        accountsList.saveScrollPosition();
        accountsList.setDivider(divider);
        accountsList.setDividerHeight(SeldezoBaseApplication.getDividerHeight());
        accountsList.restoreScrollPosition();

        int top = SeldezoBaseApplication.getOverscrollTop(!isPortrait());
        int bottom = SeldezoBaseApplication.getOverscrollBottom(!isPortrait());

        accountsList.setBaseTopOverscroll(top);
        accountsList.setBaseBottomOverscroll(bottom);

        refreshAccounts();
    }

    @Override
    protected void onStartupComplete() {
        // Marking pendingRefresh first makes this call reload immediately when resumed, or defer
        // the reload to onResume.
        pendingRefresh = true;
        refreshAccounts();
        Strings strings = App.getNetworkFactory();
        setTitle(strings.getString("accounts_title"));
        if (emptyView != null) {
            emptyView.setText(strings.getString("accounts_empty"));
        }
        if (addButton != null) {
            addButton.setContentDescription(strings.getString("accounts_add"));
        }
        if (qrButton != null) {
            qrButton.setContentDescription(strings.getString("accounts_scan_qr_code"));
        }
    }

    @Override
    public void setData(Event event) {
        super.setData(event);
        // Type 0 while signing out ends the screen. Otherwise it falls through with types 1, 2, 54
        // and 66 into a list refresh. Type 100 closes the screen only when multi-login is enabled.
        switch (event.getType2()) {
            case 0:
                if (signingOut) {
                    onDialogDismissed();
                    Intent intent = App.getLaunchIntent();
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    finish();
                    return;
                }
                // fall through to refresh the list
            case 1:
            case 2:
            case 54:
            case 66:
                pendingRefresh = true;
                refreshAccounts();
                break;
            case 100: {
                ClientCore client = SeldezoClientHelper.getClient();
                if (client.isMultiLoginEnabled()) {
                    finish();
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Dispatch is on resultCode, not requestCode. AddAccountActivity reports 2 unchanged and
        // turns 5 and 7 into 9. Code 2 opens the main screen only in welcome mode, while 5 and 9
        // always open it.
        switch (resultCode) {
            case 2:
                if (welcome) {
                    openMainActivity();
                }
                break;
            case 9:
            case 5:
                openMainActivity();
                break;
            case 16:
                // Kept final so the callback below can return it as its name.
                final String networkUrl = intent.getStringExtra("com.seldezo.networkUrl");

                // Ensure the QR code signs into the active account
                ClientCore client = SeldezoClientHelper.getClient();
                boolean hasAccounts = AppInfo.isAppReady();
                // If accounts exist and the default account is connected as a different user than
                // the scanned one, a toast is shown and nothing is signed in.
                if (hasAccounts) {
                    AccountInfo account = client.getDefaultSendTarget();
                    if (account.isConnected() && !BaseAccount.sameUser(networkUrl, account.getPhone())) {
                        // account already signed in and different to scanned account
                        showToast(App.getNetworkFactory().getString("qr_capture_invalid_signin"));
                        return;
                    }
                }
                // The progress message is dismissed by the callback on cancel or error. Cancel
                // also opens the main screen.
                showMessage(App.getNetworkFactory().getString("signing_in"));
                SignInContext signinContext = new SignInContext(
                        // QR code scanned signin
                        SignInMethod.QR, SignInSource.OTHER, null);
                client.signIn(networkUrl, intent.getStringExtra("username"), intent.getStringExtra("password"), false, false, false, SeldezoBaseApplication.getInstance(), new ConnectCallback() {
                    @Override
                    public void onCancel() {
                        onDialogDismissed();
                        openMainActivity();
                    }

                    @Override
                    public void onError(ErrorReason reason) {
                        onDialogDismissed();
                        showToast(App.getNetworkFactory().getString("initial_setup_download_error"));
                    }

                    @Override
                    public String getName() {
                        return networkUrl;
                    }
                }, null, signinContext);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a client there is nothing to list, so the screen closes before inflating
        // anything.
        if (App.getClient() == null) {
            finish();
            return;
        }

        try {
            setContentView(R.layout.activity_accounts);

            accountsList = (ListViewAccounts)findViewById(R.id.accounts_list);
            emptyView = (TextView)findViewById(R.id.accounts_empty);
            buttonsLayout = findViewById(R.id.accounts_buttons);
            addButton = buttonsLayout.findViewById(R.id.accounts_add);
            qrButton = buttonsLayout.findViewById(R.id.accounts_qr);

            if (accountsList == null
                    || emptyView == null
                    || buttonsLayout == null
                    || addButton == null
                    || qrButton == null) {
                throw new Exception("broken layout");
            }
        } catch (Throwable ex) {
            App.getCoreSettings().logError("Can't start the accounts activity", ex);
            finish();
            return;
        }

        PlatformService cv = App.getContactView();
        if (cv != null) {
            cv.setActive(false);
        }

        welcome = getIntent().getBooleanExtra("welcome", false);

        accountsList.setEmptyView(emptyView);
        // If sign-in is not required, this screen finishes and opens the main screen, but only
        // when the chosen account is connected. Otherwise it shows the signing-out message and
        // waits for the type 0 event in setData.
        accountsList.setAccountsEvents((item, result) -> {
            if (!result.isSignInRequired()) {
                finish();
                Intent intent = App.getLaunchIntent();
                if ((intent != null) && item.isConnected()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            } else {
                showMessage(App.getNetworkFactory().getString("signing_out"));
                signingOut = true;
            }
        });

        // The button bar reports its size to onSizeChanged, which reserves that height as bottom
        // overscroll so the buttons do not cover the last row.
        buttonsLayout.setSizeEvents(this);

        addButton.setImageDrawable(IconHelper.loadDrawable("ic_add_lg", IconStyle.WHITE));
        addButton.setOnClickListener(this::onAddClicked);
        qrButton.setImageDrawable(IconHelper.loadDrawable("ic_qrcode_lg", IconStyle.WHITE));
        qrButton.setOnClickListener(new AccountsQrClickListener(this));

        // The observer is registered only once per instance. onDestroy resets it and clears the
        // field.
        if (addAllowedObserver == null) {
            addAllowedObserver = App.getConfig().getEnableSharedDeviceAccounts();
            addAllowedObserver.addObserver(new AccountsListener(this));
        }

        // updateButtons and onStartupComplete run on the fresh views. onPortraitChanged then
        // styles the list and triggers the first reload.
        updateButtons();
        onStartupComplete();
        onPortraitChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Fields are nulled after cleanup so that late calls to refreshAccounts, updateButtons and
        // onSizeChanged see null and return.
        ContactRow.recycleList(accountsList);

        SettingEntry<Boolean> aa = addAllowedObserver;
        if (aa != null) {
            aa.reset();
            addAllowedObserver = null;
        }

        LinearLayoutEx buttons = buttonsLayout;
        if (buttons != null) {
            buttons.setSizeEvents(null);
        }

        accountsList = null;
        emptyView = null;
        buttonsLayout = null;
        addButton = null;
        qrButton = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                KeyboardUtils.hideKeyboard(this);
                return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies any refresh requested while the activity was paused.
        refreshAccounts();
        Analytics.getInstance().trackScreen("/Accounts", null);
    }

    /**
     * Without a ready app, AddAccountActivity (request 6) opens only if shared-device accounts are
     * enabled; otherwise the tap does nothing. With a ready app, SigninActivity opens with request
     * 8.
     */
    public void onAddClicked(View view) {
        if (!AppInfo.isAppReady()) {
            boolean allowed = App.getConfig().getEnableSharedDeviceAccounts().getValue();
            if (allowed) {
                Intent intent = new Intent(this, AddAccountActivity.class);
                intent.putExtra("welcome", welcome);
                startActivityForResult(intent, 6);
            }
        } else {
            Intent intent = new Intent(this, SigninActivity.class);
            intent.putExtra("welcome", welcome);
            intent.putExtra("context", "accounts");
            startActivityForResult(intent, 8);
        }
    }

    @Override
    public void onSizeChanged(View view, int w, int h) {
        // A local copy guards against the field being nulled by onDestroy between the check and
        // the use.
        ListViewEx accountsListLocal = accountsList;
        if (accountsListLocal == null) {
            return;
        }
        accountsListLocal.setOverscrollBottom(h);
    }

    /**
     * Lets code outside the class trigger the private updateButtons, for example after the setting
     * changes.
     */
    public static void refreshButtons(AccountsActivity activity) {
        activity.updateButtons();
    }
}
