package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.accounts.BaseAccount;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ConnectCallback;
import com.seldezo.core.signin.SignInContext;
import com.seldezo.core.signin.SignInMethod;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;

import org.json.JSONObject;

import app.events.Event;
import app.events.ResultEvent;
import app.session.StringUtils;
import app.text2.Strings;

/**
 * Sign-in screen. The user name and password are required; a work network ("mesh" extra) also
 * takes the network name. Opened after a failed sign-in it shows that error ("errorCode",
 * "errorText") and the account's user name and network ("account"). It finishes with result 2
 * when opened from the welcome flow ("welcome") and 7 otherwise, once the client signs in.
 */
public class SigninActivity extends SeldezoActivity {
	private TextView usernameLabel;
	private EditText usernameField;
	private TextView passwordLabel;
	private EditText passwordField;
	private TextView networkLabel;
	private EditText networkField;
	private TextView errorView;

	private boolean showWelcome;
	private boolean mesh;
	private boolean signingIn;

	@Override
	protected boolean shouldShowLaunchDialog() {
		return true;
	}

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(getLayoutInflater().inflate(R.layout.activity_signin, null));
		} catch (Throwable ex) {
			AppGlobals.getCoreSettings().logError("(SIGNIN) Can't start sign in activity", ex);
			finish();
			return;
		}
		showWelcome = getIntent().getBooleanExtra("welcome", false);
		mesh = getIntent().getBooleanExtra("mesh", false);

		usernameLabel = (TextView) findViewById(R.id.login_username_label);
		usernameField = (EditText) findViewById(R.id.login_username_value);
		passwordLabel = (TextView) findViewById(R.id.login_password_label);
		passwordField = (EditText) findViewById(R.id.login_password_value);
		networkLabel = (TextView) findViewById(R.id.login_network_label);
		networkField = (EditText) findViewById(R.id.login_network_value);
		errorView = (TextView) findViewById(R.id.login_error);

		int networkVisibility = mesh ? View.VISIBLE : View.GONE;
		networkLabel.setVisibility(networkVisibility);
		networkField.setVisibility(networkVisibility);
		passwordField.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				signIn();
				return true;
			}
			return false;
		});

		onStartupComplete();
		if (savedInstanceState == null) {
			showPreviousError();
		}
	}

	/**
	 * Fills in the account and the error a failed sign-in passed in.
	 */
	private void showPreviousError() {
		String accountJson = getIntent().getStringExtra("account");
		if (accountJson != null) {
			try {
				JSONObject account = new JSONObject(accountJson);
				usernameField.setText(account.optString("username", ""));
				networkField.setText(account.optString("networkUrl", ""));
			} catch (Throwable ignored) {
			}
		}
		if (getIntent().hasExtra("errorCode")) {
			showError(getIntent().getIntExtra("errorCode", 0), getIntent().getStringExtra("errorText"));
		}
	}

	@Override
	protected void onStartupComplete() {
		Strings n = AppGlobals.getNetworkFactory();
		setTitle(n.getString("login_title"));
		usernameLabel.setText(n.getString("login_username_label"));
		passwordLabel.setText(n.getString("login_password_label"));
		networkLabel.setText(n.getString("login_network_label"));
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuItem item = menu.add(0, R.id.menu_signin, 0, AppGlobals.getNetworkFactory().getString("login_sign_in"));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		item.setEnabled(!signingIn);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			KeyboardUtils.hideKeyboard(this);
			finish();
			return true;
		}
		if (id == R.id.menu_signin) {
			signIn();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the fields in order, stopping at the first empty one with its error and focus, then
	 * signs in with the account they give.
	 */
	private void signIn() {
		if (signingIn || !ensureInitialized()) {
			return;
		}
		Strings n = AppGlobals.getNetworkFactory();
		String username = usernameField.getText().toString().trim();
		String password = passwordField.getText().toString();
		String network = mesh ? networkField.getText().toString().trim() : null;
		if (username.length() == 0) {
			showErrorText(n.getErrorMessage(28, null));
			usernameField.requestFocus();
			return;
		}
		if (password.length() == 0) {
			showErrorText(n.getErrorMessage(29, null));
			passwordField.requestFocus();
			return;
		}
		if (mesh && ImageUtils.isEmpty(network)) {
			showErrorText(n.getString("login_network_empty"));
			networkField.requestFocus();
			return;
		}
		ClientCore client = AppGlobals.getClient();
		if (client == null) {
			return;
		}
		showErrorText(null);
		KeyboardUtils.hideKeyboard(this);
		signingIn = true;
		supportInvalidateOptionsMenu();
		showMessage(n.getString("login_signing_in"));
		client.setSignedOut(false);
		if (mesh) {
			// A work network's servers come from its downloaded configuration (the custom-network sign in).
			client.signIn(network, username, StringUtils.encode(password), false, false, false, AppGlobals.getUiRunner(), new ConnectCallback() {
				@Override
				public String getName() {
					return network;
				}

				@Override
				public void onCancel() {
				}

				@Override
				public void onError(ConnectCallback.ErrorReason reason) {
					signingIn = false;
					dismissDialog();
					supportInvalidateOptionsMenu();
					showErrorText(AppGlobals.getNetworkFactory().getString("initial_setup_download_error"));
				}
			}, null, new SignInContext(SignInMethod.MANUAL, null, null));
			return;
		}
		client.login(new BaseAccount(username, StringUtils.encode(password), network));
	}

	@Override
	public void setData(Event e) {
		super.setData(e);
		switch (e.getType2()) {
			case 1: {
				if (signingIn) {
					finishWithResult();
				}
				break;
			}
			case 2: {
				if (!signingIn) {
					break;
				}
				signingIn = false;
				dismissDialog();
				supportInvalidateOptionsMenu();
				int errorCode = e instanceof ResultEvent ? ((ResultEvent) e).getResultCode() : 0;
				Object text = e.getPayload();
				showError(errorCode, text instanceof String ? (String) text : null);
				break;
			}
		}
	}

	/**
	 * Shows the server's text when there is one, else the message of the error code. A wrong
	 * password (codes 1 and 2) moves the focus to the password.
	 */
	private void showError(int errorCode, String text) {
		showErrorText(ImageUtils.isEmpty(text) ? AppGlobals.getNetworkFactory().getErrorMessage(errorCode, null) : text);
		if (errorCode == 1 || errorCode == 2) {
			passwordField.setText("");
			passwordField.requestFocus();
		}
	}

	private void showErrorText(CharSequence text) {
		errorView.setText(text);
		errorView.setVisibility(ImageUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isFinishing()) {
			KeyboardUtils.hideKeyboard(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dismissDialog();
	}

	private void finishWithResult() {
		dismissDialog();
		setResult(showWelcome ? 2 : 7);
		finish();
	}
}
