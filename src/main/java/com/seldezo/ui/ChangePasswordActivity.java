/*
 * Screen for changing the signed-in user's password. changePassword is reached from the keyboard's
 * Done action or the Done menu item. It checks in turn that a user is signed in, that the old
 * password matches and that PasswordValidator accepts the new one, then shows a progress message
 * and hands the new password to the client once it is ready. The outcome comes back later as an
 * Event in setData, which either confirms and closes the screen or passes a status code to
 * showError.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ConfigStore;
import com.seldezo.client.core.PasswordValidator;
import com.seldezo.platform.AppGlobals;

import app.events.Event;
import app.text2.Strings;

@SuppressLint("Registered")
public class ChangePasswordActivity extends SeldezoActivity {
	// Состояние
	private TextView oldPasswordLabel;
	private EditText oldPasswordValue;
	private TextView newPasswordLabel;
	private EditText newPasswordValue;
    private Button forgotPasswordButton;
	/**
	 * Read once in onCreate; if it is null, a success event is reported as an error instead.
	 */
	private ConfigStore account;
	/**
	 * Taken from the "mesh" boolean extra, false when absent, and used only to tell
	 * PasswordValidator how to judge the new password.
	 */
	private boolean meshMode;
	
	// Обработка
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Without a client the screen closes before any layout is inflated.
        if (AppGlobals.getClient() == null) {
            // просим закрыть экран
            finish();
            return;
        }
		setContentView(R.layout.activity_change_password);

		account = AppGlobals.getConfig();
		Intent intent = getIntent();
		meshMode = intent.getBooleanExtra("mesh", false);
		
		oldPasswordLabel = (TextView)findViewById(R.id.old_password_label);
		oldPasswordValue = (EditText)findViewById(R.id.old_password_value);
		newPasswordLabel = (TextView)findViewById(R.id.new_password_label);
		newPasswordValue = (EditText)findViewById(R.id.new_password_value);
		forgotPasswordButton = (Button)findViewById(R.id.forgot_password);

		oldPasswordValue.requestFocus();

		newPasswordValue.setOnEditorActionListener(new TextView.OnEditorActionListener() { 
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Only the Done action submits; other editor actions return false so the keyboard
		        // handles them as usual.
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	changePassword();
					return true;
		        }
		        return false;
		    }
		});

        forgotPasswordButton.setOnClickListener(new ForgotPasswordClickListener(this));
        ListViews.setViewWidth(forgotPasswordButton, SeldezoActivity.getProfilePictureInnerSize());

		onStartupComplete();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				KeyboardUtils.hideKeyboard(this);
				finish();
				return true;
			case R.id.menu_done:
				changePassword();
				return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The keyboard is hidden only when the screen is really closing, not on every pause.
		if (!isFinishing())
			return;
		KeyboardUtils.hideKeyboard(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare, so clearing it first keeps the Done item from
		// being added twice; onCreateOptionsMenu adds nothing and only lets the menu show.
		menu.clear();
		MenuItem doneMenuItem = menu.add(0, R.id.menu_done, 0, AppGlobals.getNetworkFactory().getString("change_password"));
		doneMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
		addActionBarItem(doneMenuItem, true, true, "ic_change_password");
		return true;
	}
	
	// Utils
	private void changePassword() {
        ClientCore client = AppGlobals.getClient();
        if (client == null)
            return;
		final String newPassword = newPasswordValue.getText().toString();
		final String oldPassword = oldPasswordValue.getText().toString();
		// Если не авторизованы
        if (!client.isSignedIn())
        {
            showToast(AppGlobals.getNetworkFactory().getString("error_not_signed_in"));
            return;
        }
		// Bad password
        if (!client.isOwnUser(oldPassword))
        {
            // A mismatch stops here and moves focus back to the old-password field so it can be
            // retyped.
            showToast(AppGlobals.getNetworkFactory().getString("error_invalid_current_password"));
            oldPasswordValue.requestFocus();
            return;
        }
		// New bad password
        int passwordStatus = PasswordValidator.checkPassword(newPassword, meshMode);
        // Any non-zero status is a rejection; it is turned into a message, and focus moves to the
        // new-password field.
        if (passwordStatus != 0) {
            showToast(AppGlobals.getNetworkFactory().formatPasswordResult(passwordStatus,
                    AppGlobals.getClientListener()));
            newPasswordValue.requestFocus();
            return;
        }
		// ok
		showMessage(AppGlobals.getNetworkFactory().getString("change_password_progress"));
        // The call waits until the client is ready, and the result arrives later through setData,
        // not as a return value.
        client.runWhenReady(() -> {
            client.leaveGroup(newPassword);
        });
	}
	
	@Override
	public void setData(Event e) {
		super.setData(e);
		
		int t = e.getType2();
		// Event type 12 is handled as success and type 73 as a failure that carries a status code;
		// other types are left to the base class.
		switch (t) {
			case 12:
				// Status 6 makes showError show the generic failure text.
				if (account == null) {
					showError(6);
					return;
				}

				onDialogDismissed();
				KeyboardUtils.hideKeyboard(this);

				String message = AppGlobals.getNetworkFactory().getString("password_changed");
				Svc.showToast(message, null);

				finish();
				break;
			case 73:
				showError(e.getCode());
				break;
		}
	}
	
	private void showError(int status) {
		onDialogDismissed();
		// Status 38 gets the permission message, -1 and 6 get the generic failure text, and any
		// other code gets the factory's own error text for it.
		if (status == 38)
			showToast(AppGlobals.getNetworkFactory().getString("change_password_error_no_permission"));
		else if (status == -1 || status == 6)
			showToast(AppGlobals.getNetworkFactory().getString("change_password_error"));
		else
			showToast(AppGlobals.getNetworkFactory().getErrorMessage(status, AppGlobals.getClientListener()));
	}

	@Override
	protected void onStartupComplete() {
		Strings s = AppGlobals.getNetworkFactory();
		setTitle(s.getString("change_password_title"));
		oldPasswordLabel.setText(s.getString("old_password_label"));
		newPasswordLabel.setText(s.getString("new_password_label"));
		forgotPasswordButton.setText(s.getString("forgot_password"));

		// If the progress dialog is still showing, for instance after the screen was rebuilt, its
		// message is set again.
		if (isDialogShowing2())
			showMessage(AppGlobals.getNetworkFactory().getString("change_password_progress"));

		// Rebuilds the menu so the Done item picks up the loaded string.
		supportInvalidateOptionsMenu();
	}
}
