/*
 * Lets the user configure the client's server, either by typing an address or by scanning a QR
 * code. A typed address is normalized by ServerConfig and passed to the client core's loadContact,
 * together with two helper objects built around this activity. A scan result arrives in
 * onActivityResult and starts a QR sign-in. Published events reach setData, which hides the
 * progress message and closes the screen once the client reports a network URL. The
 * setupInProgress flag is set only on the QR path; while it is set, new submissions are blocked
 * and events are muted.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ConnectCallback;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.signin.SignInContext;
import com.seldezo.core.signin.SignInMethod;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.AppInfo;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.ServerConfig;

import app.events.Event;
import app.text2.Strings;
import app.expiry.ConnectionHandler;

@SuppressLint("Registered")
public class InitialSetupActivity extends SeldezoActivity {

    public final static int DEFAULT_STATE = 0;
    private TextView labelView;
    private EditText urlEditText;
    private ImageButtonEx qrButton;
    /**
     * Stays true from a QR scan result until sign-in errors, is cancelled, or an event 72 arrives
     * with a network URL present.
     */
    private boolean setupInProgress;

    /**
     * Validates the entered address and starts downloading the setup for it.
     */
    private void submitSetupUrl() {
        // A QR sign-in is already running, so a typed address must not start a second setup.
        if (setupInProgress) {
            return;
        }
        ClientCore core = AppGlobals.getClient();
        if (core == null) {
            return;
        }
        String url = urlEditText.getText().toString();
        if (ImageUtils.isEmpty(url)) {
            // Missing address
            urlEditText.requestFocus();
            showToast(AppGlobals.getNetworkFactory().getErrorMessage(30, null));
            return;
        }
        // normalizeServer returns null for an address it rejects, and only a non-null result
        // starts the download; the same test gates the keyboard Done action in onCreate.
        url = ServerConfig.normalizeServer(url);
        if (url != null) {
            KeyboardUtils.hideKeyboard(this);
            showDownloading();
            core.loadContact(url, new InitialSetupRunnable(this), new InitialSetupUpdater(this));
        } else {
            // The address is invalid
            urlEditText.requestFocus();
            showToast(AppGlobals.getNetworkFactory().getString("initial_setup_invalid_url"));
        }
    }

    /**
     * Static, so a holder of the activity can report a failed download. It does nothing unless the
     * activity is in the foreground; otherwise it dismisses the progress dialog and shows an error
     * toast.
     */
    public static void showDownloadError(InitialSetupActivity activity) {
        if (activity.isForeground()) {
            activity.onDialogDismissed();
            activity.showToast(AppGlobals.getNetworkFactory().getString("initial_setup_download_error"));
        }
    }

    /**
     * Shows download progress.
     */
    private void showDownloading() {
        showMessage(AppGlobals.getNetworkFactory().getString("initial_setup_downloading"));
    }

    @Override
    protected void showHomeUp() {
        setHomeAsUp(true);
    }

    /**
     * Applies the localized texts.
     */
    @Override
    protected void onStartupComplete() {
        // Called from onCreate after the views are bound, because it writes to labelView; if a
        // progress dialog is already showing, its text is set again from the current strings.
        Strings strings = AppGlobals.getNetworkFactory();
        setTitle(strings.getString("initial_setup_title"));
        labelView.setText(strings.getString("initial_setup_label"));
        if (isDialogShowing2()) {
            // Refresh the progress text
            showDownloading();
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Handles events published to the activity.
     */
    @Override
    public void setData(Event what) {
        super.setData(what);
        // During QR sign-in the events are ignored until the client holds a network URL, so they
        // cannot hide the progress or close the screen before sign-in has an outcome.
        if (setupInProgress && what.getType2() == 72
                && !ImageUtils.isEmpty(SeldezoClientHelper.getClient().getNetworkUrl())) {
            // Clearing the flag here lets the same event fall through to the switch below, so an
            // event 72 that arrives with a network URL during QR sign-in both dismisses the
            // progress and finishes the activity.
            setupInProgress = false;
        }
        if (setupInProgress || isFinishing()) {
            return;
        }
        // With setupInProgress false, type 72 dismisses the progress dialog and calls finish only
        // when the client's network URL is non-empty. Type 144 puts the progress message back, and
        // other types are left to the superclass call above.
        switch (what.getType2()) {
            case 72:
                onDialogDismissed();
                SeldezoBaseApplication.getInstance();
                if (!ImageUtils.isEmpty(SeldezoClientHelper.getClient().getNetworkUrl())) {
                    // The download was successful
                    finish();
                }
                break;
            case 144:
                showDownloading();
                break;
        }
    }

    /**
     * Signs in with the network data returned by the QR code scanner.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 16 is handled as a scan result; every other result goes to the
        // superclass unchanged.
        if (resultCode != 16) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Set before sign-in starts, so setData ignores events published while the request is
        // pending.
        setupInProgress = true;
        showDownloading();
        final String url = data.getStringExtra("com.seldezo.networkUrl");
        urlEditText.setText(url);
        String username = data.getStringExtra("username");
        String password = data.getStringExtra("password");
        SeldezoBaseApplication.getInstance();
        // Signs in with the QR method and the scanned credentials. The callback clears
        // setupInProgress on error or cancel, shows the download-error toast on error and closes
        // the screen on cancel.
        SeldezoClientHelper.getClient().signIn(
                url, username, password, false, false, false, SeldezoBaseApplication.getInstance(),
                new ConnectCallback() {
                    @Override
                    public void onError(ConnectCallback.ErrorReason reason) {
                        setupInProgress = false;
                        onDialogDismissed();
                        showToast(AppGlobals
                                .getNetworkFactory()
                                .getString("initial_setup_download_error")
                        );
                    }

                    @Override
                    public String getName() {
                        return url;
                    }

                    @Override
                    public void onCancel() {
                        setupInProgress = false;
                        onDialogDismissed();
                        finish();
                    }
                }, null,
                new SignInContext(SignInMethod.QR, null, null)
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_setup);
        // If the app is not ready, the activity closes before any view is bound, which leaves the
        // view fields null.
        if (!AppInfo.isAppReady()) {
            finish();
            return;
        }
        labelView = (TextView) findViewById(R.id.initial_setup_label);
        urlEditText = (EditText) findViewById(R.id.initial_setup_url);
        qrButton = (ImageButtonEx) findViewById(R.id.initial_setup_qr_button);
        urlEditText.setOnFocusChangeListener(new SetupFocusListener(this));
        // Done submits only when the address normalizes; returning false otherwise leaves the key
        // to its default handling.
        urlEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE &&
                    ServerConfig.normalizeServer(urlEditText.getText().toString()) != null) {
                submitSetupUrl();
                return true;
            }
            return false;
        });
        IconHelper.setIcon(qrButton, "ic_qrcode");
        qrButton.setOnClickListener(new InitialSetupClickListener(this));
        onStartupComplete();
        // Focus and keyboard are requested 100 ms later, and only if the activity is still in the
        // foreground by then.
        SeldezoBaseApplication.getInstance().postDelayedRunnable(() -> {
            if (isForeground()) {
                urlEditText.requestFocus();
                KeyboardUtils.showKeyboard(urlEditText);
            }
        }, 100);
        ConnectionHandler connectionHandler = AppGlobals.getSoundPlayer();
        if (connectionHandler != null) {
            connectionHandler.connect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        labelView = null;
        urlEditText = null;
        qrButton = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            KeyboardUtils.hideKeyboard(this);
            return true;
        } else if (itemId == R.id.menu_next) {
            submitSetupUrl();
            return true;
        } else {
            return handleOptionsItem(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden only when the activity is going away, not on a plain pause.
        if (isFinishing()) {
            KeyboardUtils.hideKeyboard(this);
        }
    }

    /**
     * Adds the "Next" button to the action bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        inflateMenu(menu);

        // onCreateOptionsMenu adds nothing; the Next item is added here, with the id that
        // onOptionsItemSelected routes to submitSetupUrl.
        MenuItem item = menu.add(0, R.id.menu_next, 0, AppGlobals.getNetworkFactory().getString("button_next"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        addActionBarItem(item, true, true, "ic_next_step");
        return true;
    }

    @Override
    protected boolean usesThemeListener() {
        return true;
    }
}
