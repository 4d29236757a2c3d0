package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.UpdateInfoRequest;
import com.seldezo.client.core.UserInfoCommand;
import com.seldezo.platform.App;
import com.seldezo.platform.ImageUtils;

import app.device.StringHelpers;
import app.events.Event;
import app.text2.Strings;

/**
 * A screen allowing user to manage private data: email and phone.
 */
@SuppressLint("Registered")
public class PrivateInfoActivity extends SeldezoActivity {

    private View rootView;
    private TextView emailLabel;
    private EditText emailValue;
    private TextView emailDetails;
    private TextView phoneLabel;
    private EditText phoneValue;
    private TextView phoneDetails;
    private TextView phoneVerifiedLabel;
    private ConstrainedButton verifyButton;
    private TextView privacyText;

    private int loadRetries;
    private boolean loading;
    private boolean saving;
    private String originalEmail;
    private String originalPhone;
    private boolean phoneVerified;

    /**
     * Called by Android when the activity is created.
     */
    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LayoutInflater inflater = this.getLayoutInflater();
        final View view = inflater.inflate(R.layout.activity_private_info, null);
        setContentView(view);

        // Look up controls.
        rootView = this.findViewById(R.id.root);
        // The UI stays hidden from here until the first successful load.
        this.loadRetries = 0;
        this.emailLabel = (TextView) this.rootView.findViewById(R.id.private_info_email_label);
        this.emailValue = (EditText) this.rootView.findViewById(R.id.private_info_email_value);
        this.emailDetails = (TextView) this.rootView.findViewById(R.id.private_info_email_details);
        this.phoneLabel = (TextView) this.rootView.findViewById(R.id.private_info_phone_label);
        this.phoneValue = (EditText) this.rootView.findViewById(R.id.private_info_phone_value);
        this.phoneDetails = (TextView) this.rootView.findViewById(R.id.private_info_phone_details);
        this.phoneVerifiedLabel = (TextView) this.rootView.findViewById(R.id.private_info_phone_verified);
        this.verifyButton = (ConstrainedButton) findViewById(R.id.private_info_phone_verify);
        this.privacyText = (TextView) this.rootView.findViewById(R.id.private_info_privacy);

        // Hide the UI until it's ready.
        this.rootView.setVisibility(View.GONE);

        this.phoneValue.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                saveInfo();
                return true;
            }
            return false;
        });
        this.phoneValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean v = isPhoneUnchanged();
                if (v == (PrivateInfoActivity.this.verifyButton.getVisibility() == View.VISIBLE)) {
                    updateVerifyState(v);
                }
            }
        });
        verifyButton.setOnClickListener(v -> {
            // Clicks are ignored while the verified number is still the one entered.
            if (isPhoneUnchanged()) {
                return;
            }

            // verify phone
            SeldezoBaseApplication application = SeldezoBaseApplication.getInstance();
            application.verifyPhone(getPhoneDigits());
        });

        // Update UI.
        onStartupComplete();

        // Load info.
        loadInfo();
    }

    /**
     * Called by Android when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        dismissDialog();

        // Pending request callbacks check for rootView == null to tell that the activity is gone,
        // so it must be cleared here.
        this.rootView = null;
        this.emailLabel = null;
        this.emailValue = null;
        this.emailDetails = null;
        this.phoneLabel = null;
        this.phoneValue = null;
        this.phoneDetails = null;
        this.phoneVerifiedLabel = null;
        verifyButton = null;
        this.privacyText = null;
    }

    /**
     * Called by Android when the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        KeyboardUtils.hideKeyboard(this);
    }

    /**
     * Called by Android when the activity is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        Analytics.getInstance().trackScreen("/PrivateInfo", null);
    }

    /**
     * Called by Android when the activity's menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Called by Android when the activity's menu is updated.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clear the menu so that there are no left overs.
        menu.clear();

        // The menu is cleared first so that repeated invalidations do not add Save twice. No Save
        // action is offered while loading.
        if (this.loading) {
            return true;
        }

        Strings s = App.getNetworkFactory();

        MenuItem item;

        // Save.
        item = menu.add(Menu.NONE, R.id.menu_save, Menu.NONE, s.getString("menu_save"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        addActionBarItem(item, true, true, "ic_save");

        return true;
    }

    /**
     * Called by Android when an item is selected in the activity's menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                this.finish();
                KeyboardUtils.hideKeyboard(this);
                return true;
            }
            case R.id.menu_save: {
                saveInfo();
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the framework when a notification is received.
     */
    @Override
    public void setData(Event message) {
        super.setData(message);

        switch (message.getType2()) {
            case 124: {
                updateVerifyState(isPhoneUnchanged());
            }
        }
    }

    @Override
    protected void onStartupComplete() {
        Strings s = App.getNetworkFactory();

        this.setTitle(s.getString("private_info_title"));

        this.emailLabel.setText(s.getString("signup_email_label"));
        this.emailDetails.setText(s.getString("private_info_email_details"));
        this.phoneLabel.setText(s.getString("signup_phone_label"));
        this.phoneDetails.setText(s.getString("private_info_phone_details"));
        this.privacyText.setText(s.getString("private_info_privacy"));

        updateVerifyState(isPhoneUnchanged());

        updateMenu();
    }

    /**
     * Loads and shows user info.
     */
    private void loadInfo() {
        // Do nothing if already loading or saving.
        if (this.loading || this.saving) {
            return;
        }

        // Reference client.
        ClientCore client = App.getClient();
        if (client == null) {
            App.getCoreSettings().logError("(PRIVATE INFO) App is not initialized");
            this.finish();
            return;
        }

        String username = client.getOwnUsername();
        // Only an empty username together with no sign-in ends the screen. Either one alone still
        // lets the load proceed.
        if (ImageUtils.isEmpty(username) && !client.isSignedIn()) {
            this.finish();
            Svc.showToast(App.getNetworkFactory().getString("error_not_signed_in"), null);
            return;
        }

        // Start task.
        this.loading = true;
        // The loading flag has to be set before updateMenu, so that Save is hidden and the toolbar
        // shows cancel.
        this.updateMenu();
        UserInfoCommand command = new UserInfoCommand(client, username);
        command.execute(App.getUiRunner(), () -> this.onLoadResult(command));
    }

    /**
     * Called when loadInfo() action is complete.
     */
    public void onLoadResult(UserInfoCommand command) {
        // Update state.
        this.loading = false;

        // Do nothing if the activity is already destroyed.
        if (this.rootView == null)
            return;

        // loading is cleared before the destroyed check above, so a late result still leaves the
        // flags consistent.
        boolean loaded = command.isInfoLoaded();
        if (loaded) {
            // Update the UI.
            String email = command.getEmail();
            // Null values are stored as "" so that later equals comparisons never start from null.
            this.originalEmail = (email == null) ? "" : email;
            String phone = command.getPhone();
            this.originalPhone = (phone == null) ? "" : phone;
            // phoneVerified stays false until a load succeeds. This keeps isPhoneUnchanged from
            // reading originalPhone while it is still null.
            this.phoneVerified = command.isPhoneVerified();
            this.emailValue.setText(this.originalEmail);
            this.phoneValue.setText(this.originalPhone);
            this.emailValue.selectAll();
            this.phoneValue.selectAll();
            updateVerifyState(this.phoneVerified);

            // Show the root view.
            Animation animation = null;
            // The fade-in is used only while resumed. If the animation fails to load, the view
            // simply appears without it.
            if (isResumed()) {
                try {
                    animation = AnimationUtils.loadAnimation(this, R.anim.ani_in_fade);
                } catch (Throwable e) {
                }
            }
            this.rootView.setAnimation(animation);
            this.rootView.setVisibility(View.VISIBLE);

            // Show the keyboard.
            this.emailValue.requestFocus();
            KeyboardUtils.showKeyboard(this.emailValue);

            this.updateMenu();
        } else {
            // Should we retry?
            if (this.loadRetries < 3) {
                this.loadRetries++;

                App.getUiRunner().postDelayed(() -> {
                    // Make a retry.
                    if (rootView != null) {
                        loading = false;
                        loadInfo();
                    }
                }, 1000);
            } else {
                // Error.
                Svc.showToast(App.getNetworkFactory().getString("private_info_load_error"), null);
                this.finish();
            }
        }
    }

    /**
     * Called when user clicks on the Save button.
     */
    private void saveInfo() {
        // do nothing if already saving
        if (this.loading || this.saving) {
            return;
        }

        // ref client
        ClientCore client = App.getClient();
        if (client == null) {
            return;
        }

        // check username
        String username = client.getOwnUsername();
        if (ImageUtils.isEmpty(username) && !client.isSignedIn()) {
            this.showToast(App.getNetworkFactory().getString("error_not_signed_in"));
            return;
        }

        // check email
        String email = this.emailValue.getText().toString();
        if (!StringHelpers.INSTANCE.isValidEmail(email)) {
            this.showToast(App.getNetworkFactory().getString("error_invalid_email"));
            this.emailValue.selectAll();
            this.emailValue.requestFocus();
            return;
        }

        // close the keyboard (if any)
        KeyboardUtils.hideKeyboard(this);

        // check phone
        String phone = getPhoneDigits();

        // do not save if email and phone are unchanged
        String email2 = email != null ? email : "";
        String e = this.originalEmail != null ? this.originalEmail : "";
        String phone2 = phone != null ? phone : "";
        String p2 = this.originalPhone != null ? this.originalPhone : "";
        if (e.equals(email2) && p2.equals(phone2)) {
            this.finish();
            return;
        }

        // save changes
        this.saving = true;
        showMessage(App.getNetworkFactory().getString("private_info_saving"));
        final UpdateInfoRequest request = new UpdateInfoRequest(client, email, null, 0, phone);
        request.execute(App.getUiRunner(), () -> {
            // do nothing if the activity is already destroyed
            if (rootView == null) {
                return;
            }

            // update state
            saving = false;
            dismissDialog();

            // check error
            if (!request.isOk()) {
                // show error message
                Svc.showToast(App.getNetworkFactory().getString("private_info_save_error"), null);
                return;
            }

            // finish the activity and show toast message
            this.finish();
            Svc.showToast(App.getNetworkFactory().getString("private_info_saved"), null);
        });
    }

    /**
     * Updates menu after related state is changed.
     */
    private void updateMenu() {
        // The toolbar offers cancel only while a load is running.
        this.setToolbarCancel(this.loading);
        this.supportInvalidateOptionsMenu();
    }

    /**
     * Updates phone verification state and related UI.
     *
     * @param verified Whether the phone is verified.
     */
    private void updateVerifyState(boolean verified) {
        ClientCore client = App.getClient();
        if (client != null) {
            client.checkPhoneVerification();
        }

        this.phoneVerifiedLabel.setVisibility(verified ? View.VISIBLE : View.GONE);
        verifyButton.setVisibility(verified ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns a string containing digits only.
     */
    private String getPhoneDigits() {
        // For example, "+1 (555) 010-0" becomes "15550100".
        return this.phoneValue.getText().toString().replaceAll("[^\\d]", "");
    }

    /**
     * Indicates whether the phone is verified and the entered number is unchanged.
     *
     * @return Whether the verified phone number is unchanged.
     */
    private boolean isPhoneUnchanged() {
        // Returns false until the phone is known to be verified. After that it compares the stored
        // number with the digits entered.
        return this.phoneVerified && this.originalPhone.equals(getPhoneDigits());
    }

    @Override
    public void onPhoneVerified(final String phone) {
        this.phoneVerified = true;
        // A confirmed verification stores the verified number and shows it in the field.
        this.originalPhone = phone;
        this.phoneValue.setText(this.originalPhone);
        updateVerifyState(true);
    }
}
