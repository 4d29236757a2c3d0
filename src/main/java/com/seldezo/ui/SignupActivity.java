/*
 * Presents a sign-up form that checks the username, password and email locally, asks the client
 * core to check whether a username is available or to create the account, and reacts to the
 * replies passed to setData. onCreate binds the views and listeners, onStartupComplete sets the
 * localized texts and builds the clickable consent text, and the permission callbacks prefill the
 * email and phone fields. The checkingUsername and creatingAccount flags block new requests while
 * one is pending, and the matching setData branches clear them. createAccount keeps the entered
 * username and password in fields, so the setData branch that logs in can build the account from
 * them once the reply arrives.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.accounts.BaseAccount;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.LoginServerConnector;
import com.seldezo.client.core.PasswordValidator;
import com.seldezo.client.core.analytics.AppEvent;
import com.seldezo.client.core.analytics.InternalEvent;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.DeviceInfo;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.addressbook.ContactsAddressBook;

import app.text.TextBuilders;
import com.seldezo.client.core.analytics.AnalyticsListener;
import app.expiry.ConnectionHandler;
import app.ptt.addressbook.AccessChecker;
import app.core.client.login.state.LoginEnvironment;
import app.core.client.login.state.LoginReason;
import app.roster.Contact;
import app.transport.api.Authenticator;
import app.transport.api.Codec;
import app.transport.api.Digester;
import app.transport.api.Session;
import app.device.BackgroundTask;
import app.device.StringHelpers;
import app.events.ErrorEvent;
import app.events.Event;
import app.text2.Strings;
import app.session.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

public class SignupActivity extends SeldezoActivity {
    /**
     * Equal to RESULT_CANCELED; finishWithResult sets 2 or 7 as the result instead.
     */
    public static final int NO_RESULT = RESULT_CANCELED;

    private TextView usernameLabel;
    private EditText usernameField;
    private TextView passwordLabel;
    private EditText passwordField;
    private TextView emailLabel;
    private EditText emailField;
    private TextView phoneLabel;
    private EditText phoneField;
    private TextView consentView;
    private Button checkUsernameButton;
    private Button createButton;

    /**
     * Read from the "welcome" intent extra; it picks the result code that finishWithResult sets.
     */
    private boolean showWelcome;
    /**
     * Set when a username check is posted; cleared by the setData branches for events 19, 20 and
     * 80.
     */
    private boolean checkingUsername;
    /**
     * Set once createAccount passes validation; cleared by setData for events 11 and 53, and it
     * blocks both buttons until then.
     */
    boolean creatingAccount;

    private String launchContext;
    /**
     * Written by createAccount before validation runs; the background task and setData event 11
     * read these values later.
     */
    private String username = "";
    private String password = "";

    @Override
    protected boolean shouldShowLaunchDialog() {
        return true;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If inflation throws, the error is logged and the activity finishes before any view field
        // is bound, so every later step is skipped.
        try {
            final View root = getLayoutInflater().inflate(R.layout.activity_signup, null);
            setContentView(root);
        } catch (Throwable ex) {
            AppGlobals.getCoreSettings().logError("(SIGNUP) Can't start sign up activity", ex);
            finish();
            return;
        }

        showWelcome = getIntent().getBooleanExtra("welcome", false);
        String context = getIntent().getStringExtra("context");
        launchContext = context == null ? "" : context;

        // The screen-view event is logged only on first creation, not when the activity is
        // recreated from saved state.
        if (savedInstanceState == null) {
            AnalyticsListener a = Analytics.getAnalytics();
            InternalEvent event = new InternalEvent("signup_screen_view");
            event.setCategory(16);
            a.logEvent(new AppEvent(event));
        }

        usernameLabel = (TextView)findViewById(R.id.signup_username_label);
        usernameField = (EditText)findViewById(R.id.signup_username_value);
        passwordLabel = (TextView)findViewById(R.id.signup_password_label);
        passwordField = (EditText)findViewById(R.id.signup_password_value);
        emailLabel = (TextView)findViewById(R.id.signup_email_label);
        emailField = (EditText)findViewById(R.id.signup_email_value);
        phoneLabel = (TextView)findViewById(R.id.signup_phone_label);
        phoneField = (EditText)findViewById(R.id.signup_phone_value);
        consentView = (TextView)findViewById(R.id.signup_consent);
        checkUsernameButton = (Button)findViewById(R.id.signup_check_username);
        createButton = (Button)findViewById(R.id.signup_create);

        checkUsernameButton.setOnClickListener(this::onCheckUsernameClick);
        createButton.setOnClickListener(v -> {
            createAccount();
        });
        ListViews.setViewWidth(createButton, getProfilePictureInnerSize());

        Clickify.applyLinkStyle(consentView);

        // Caps the username at 40 characters; the 5-character minimum is only checked when the
        // user checks the name or submits.
        usernameField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40)});
        // The IME "done" action on the phone field submits the form, like the create button does.
        phoneField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                createAccount();
                return true;
            }
            return false;
        });

        // Called here so the labels are filled as soon as the views are bound; both prefill
        // methods leave any field the user has already filled untouched.
        onStartupComplete();
        prefillEmail();
        prefillPhone();

        // Focus and the keyboard are requested after a 100 ms delay rather than at once.
        SeldezoBaseApplication.getInstance().postDelayedRunnable(() -> {
            usernameField.requestFocus();
            KeyboardUtils.showKeyboard(usernameField);
        }, 100);

        ConnectionHandler soundPlayer = AppGlobals.getSoundPlayer();
        if (soundPlayer != null) {
            soundPlayer.connect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            KeyboardUtils.hideKeyboard(this);
            return true;
        }
        return handleOptionsItem(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isFinishing()) {
            KeyboardUtils.hideKeyboard(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        inflateMenu(menu);
        return true;
    }

    @Override
    protected void onAccountsGranted() {
        prefillEmail();
    }

    @Override
    protected void onContactsGranted() {
        AccessChecker.Companion.getInstance().load();
    }

    @Override
    protected void onPhoneNumbersGranted() {
        prefillPhone();
    }

    @Override
    protected void onPhoneStateGranted() {
        prefillPhone();
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.getAnalytics().setProperty("/Signup", null);

        // Without a client the authentication request is skipped; it is made again on the next
        // resume.
        if (AppGlobals.getClient() == null) {
            AppGlobals.getCoreSettings().logWarning("(SIGNUP) Can't request the permissions: the app is still starting up");
            return;
        }

        requestUserAuthentication(true, 564, null);
    }

    @Override
    protected void onStartupComplete() {
        Strings n = AppGlobals.getNetworkFactory();
        setTitle(n.getString("signup_title"));
        usernameLabel.setText(n.getString("signup_username_label"));
        passwordLabel.setText(n.getString("signup_password_label"));
        emailLabel.setText(n.getString("signup_email_label"));
        phoneLabel.setText(n.getString("signup_phone_label"));
        checkUsernameButton.setText(n.getString("signup_check_username"));

        // Text between a pair of '#' characters becomes a clickable link.
        String consent = AppGlobals.getNetworkFactory().getString("signup_consent");
        CharSequence consentText = consent;
        SignupPairFactory factory = SignupPairFactory.INSTANCE;
        // Text between a pair of '#' marks becomes a link. For "Agree to #Terms# and #Privacy#",
        // "Agree to " is copied, the factory receives (0, "Terms"), " and " is copied, the factory
        // receives (1, "Privacy"), and the loop ends when start reaches the length, 30.
        if (consentText != null && consent.length() != 0) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            int index = 0;
            int end;
            for (int start = 0; start < consent.length(); start = end + 1) {
                int begin = consent.indexOf('#', start);
                // With no opening '#', or an opening '#' that has no closing one, the rest of the
                // text is copied literally, including that lone '#'.
                if (begin < 0) {
                    end = -1;
                } else {
                    end = consent.indexOf('#', begin + 1);
                }
                if (begin < 0 || end < 0) {
                    builder.append(consent.subSequence(start, consent.length()));
                    break;
                }
                builder.append(consent.subSequence(start, begin));
                int nextIndex = index + 1;
                begin++;
                // The factory receives the link's position and its inner text; a null reply leaves
                // that text as plain text without the '#' marks.
                kotlin.Pair pair = (kotlin.Pair) factory.invoke(index, consent.substring(begin, end));
                kotlin.Pair link;
                if (pair == null) {
                    link = null;
                } else {
                    // The pair's first value is the text shown and its second, a String, becomes
                    // the target of the click handler.
                    link = new kotlin.Pair<>(pair.getFirst(), new Clickify.UrlClickHandler((String) pair.getSecond()));
                }
                if (link != null) {
                    int length = builder.length();
                    builder.append((CharSequence) link.getFirst());
                    builder.setSpan(new Clickify.Span((Clickify.Span.OnSpanClickHandler) link.getSecond(), "", false), length,
                            builder.length(), 17);
                } else {
                    builder.append(consent.subSequence(begin, end));
                }
                index = nextIndex;
            }
            // The span-carrying builder replaces the raw string, so the view never shows the '#'
            // marks of a completed pair.
            consentText = builder.subSequence(0, builder.length());
        }
        consentView.setText(consentText);

        createButton.setText(n.getString("signup_create_account"));
        supportInvalidateOptionsMenu();
    }

    public void onCheckUsernameClick(View v) {
        // A check or a creation already pending makes this a no-op, so at most one request runs at
        // a time.
        if (checkingUsername || creatingAccount) {
            return;
        }

        String u = usernameField.getText().toString();
        Strings n = AppGlobals.getNetworkFactory();
        // Names shorter than 5 characters are rejected; an empty name gets error message 28 and a
        // name of 1 to 4 characters gets 26.
        if ((u.length() < 5)) {
            CharSequence reason = n.getErrorMessage(u.length() == 0 ? 28 : 26, null);
            showToast(reason);
            return;
        }
        if (!LoginServerConnector.isValidUsername(u)) {
            CharSequence reason = n.getErrorMessage(24, null);
            showToast(reason);
            return;
        }
        // This rejection runs only in the explicit check; createAccount does not repeat it.
        if (Contact.isLinuxoid(u)) {
            CharSequence reason = n.getErrorMessage(3, null);
            showToast(reason);
            return;
        }

        // The flag stays set until setData receives 19, 20 or 80; the request goes to the client
        // core by posting setUsername.
        checkingUsername = true;
        showMessage(AppGlobals.getNetworkFactory().getString("signup_checking"));
        ClientCore client = TextBuilders.getAppCore();
        client.postDelayedRunnable(() -> {
            client.setUsername(u);
        });
    }

    private void prefillEmail() {
        // Only an empty field is filled, so a permission grant never overwrites what the user
        // typed.
        if (emailField.getText().length() != 0) {
            return;
        }
        String email = new ContactsAddressBook().getTitle();
        if (email != null) {
            emailField.setText(email);
        }
    }

    private void prefillPhone() {
        if (phoneField.getText().length() != 0) {
            return;
        }
        String phoneNumber = DeviceInfo.getPhoneNumber();
        if (phoneNumber != null) {
            phoneField.setText(phoneNumber);
        }
    }

    @Override
    public void setData(Event e) {
        super.setData(e);
        ErrorEvent errorEvent = null;

        // Events 19 and 20 report the result of the username check, 80 a failed check, 53 a failed
        // creation; 11 stores the account and logs in with it.
        switch (e.getType2()) {
            case 2: {
                finishWithResult();
                break;
            }
            case 11: {
                creatingAccount = false;
                ClientCore client = TextBuilders.getAppCore();
                // Built from the username and password that createAccount stored; the password is
                // passed through StringUtils.encode first.
                BaseAccount account = new BaseAccount(username, StringUtils.encode(password), null);
                client.getAccounts().setAccount(account);
                client.setPendingAccount(null);
                client.setSignedOut(false);
                client.setLoginReason(LoginReason.SIGNUP, new LoginEnvironment(client.getEnvironment()));
                client.login(account);
                finishWithResult();
                break;
            }
            case 19: {
                checkingUsername = false;
                dismissDialog();
                showToast(AppGlobals.getNetworkFactory().getString("signup_username_available"));
                break;
            }
            case 20: {
                checkingUsername = false;
                dismissDialog();
                showToast(AppGlobals.getNetworkFactory().getString("signup_username_not_available"));
                break;
            }
            case 80: {
                checkingUsername = false;
                dismissDialog();
                errorEvent = (ErrorEvent)e;
                int result = errorEvent.getErrorCode();
                CharSequence r = errorEvent.getDetail();
                // When error code 6 arrives without detail text, the screen's own "cannot check"
                // string is shown; otherwise the detail text, or the generic message for the code
                // when the detail is empty.
                if (ImageUtils.isEmpty(r) && (result == 6)) {
                    r = AppGlobals.getNetworkFactory().getString("signup_username_cant_check");
                }
                showToast(ImageUtils.isEmpty(r) ? AppGlobals.getNetworkFactory().getErrorMessage(result, null) : r);
                break;
            }
            case 53: {
                creatingAccount = false;
                dismissDialog();
                errorEvent = (ErrorEvent)e;
                int errorCode = errorEvent.getErrorCode();
                CharSequence detail = errorEvent.getDetail();
                ArrayList<String> tags = new ArrayList<>(Collections.singletonList(launchContext));
                if (errorCode == 3) {
                    tags.add("username_already_taken");
                }
                showToast(ImageUtils.isEmpty(detail) ? AppGlobals.getNetworkFactory().getErrorMessage(errorCode, null) : detail);
                // Focus goes back to the field the error code points at: the username for 24 or 3,
                // the password for 37.
                if ((errorCode == 24) || (errorCode == 3)) {
                    usernameField.requestFocus();
                } else if (errorCode == 37) {
                    passwordField.requestFocus();
                }
                break;
            }
        }
    }

    private void createAccount() {
        if (checkingUsername || creatingAccount) {
            return;
        }
        // Returns early when ensureInitialized reports false, before any field is read.
        if (!ensureInitialized()) {
            return;
        }

        final String user = usernameField.getText().toString();
        username = user;
        String pass = passwordField.getText().toString();
        password = pass;
        final String email = emailField.getText().toString();
        final String phone = phoneField.getText().toString();

        Strings n = AppGlobals.getNetworkFactory();
        // The same length and format rules as onCheckUsernameClick, with the focus moved back to
        // the username field on failure.
        if ((username.length() < 5)) {
            CharSequence reason = n.getErrorMessage(username.length() == 0 ? 28 : 26, null);
            showToast(reason);
            usernameField.requestFocus();
            return;
        }
        if (!LoginServerConnector.isValidUsername(username)) {
            CharSequence reason = n.getErrorMessage(24, null);
            showToast(reason);
            usernameField.requestFocus();
            return;
        }
        // Any non-zero result from checkPassword fails; an empty password gets error message 29,
        // and every other failure is formatted from the result code.
        int passwordTest = PasswordValidator.checkPassword(pass, false);
        if (passwordTest != 0) {
            CharSequence reason = password.length() == 0 ?
                    n.getErrorMessage(29, null) :
                    n.formatPasswordResult(passwordTest, AppGlobals.getDefaultListener());
            showToast(reason);
            passwordField.requestFocus();
            return;
        }
        if (!StringHelpers.INSTANCE.isValidEmail(email)) {
            showToast(n.getString("error_invalid_email"));
            emailField.requestFocus();
            return;
        }

        username = user;
        password = pass;
        KeyboardUtils.hideKeyboard(this);
        creatingAccount = true;
        showMessage(AppGlobals.getNetworkFactory().getString("signup_creating"));

        // The username is passed through the connection's signing, digest and codec objects, and
        // each output is compared with the input. Only when every check matches is signUp posted
        // to the client; any exception or mismatch is logged instead.
        BackgroundTask task = new SignupTask(this, "check crypto") {
            @Override
            protected void doWork() {
                try {
                    byte[] data = user.getBytes("UTF-8");
                    Session crypto = Analytics.getConnection().getSession();
                    Authenticator encoder = crypto.getAuthenticatorHandle();
                    Digester decoder = crypto.getDigester();
                    String encoded = decoder.digestHex(data);
                    if (!encoder.verifySignature(data, 0, data.length, encoded)) {
                        throw new Exception("failed to verify signature");
                    }
                    byte[] decoded = decoder.digest(encoder.sign(data));
                    encoded = decoded != null ? new String(decoded, "UTF-8") : null;
                    if (!user.equals(encoded)) {
                        throw new Exception("failed to encrypt data with rsa");
                    }
                    byte[] aesKey = Analytics.getConnection().takeBuffer();
                    Codec aesEncoder = Analytics.getConnection().openCodec(aesKey);
                    byte[] encrypted = aesEncoder.encode(data);
                    encoded = StringUtils.decodeUtf8(aesEncoder.process(encrypted, 0, encrypted.length), 0, data.length);
                    if (!encoded.equals(user)) {
                        throw new Exception("failed to encrypt data with aes");
                    }
                    ClientCore client = SeldezoClientHelper.getClient();
                    // Read inside the task rather than captured as locals, so these are the values
                    // in the activity's fields when this line runs.
                    String signupUsername = SignupActivity.this.username;
                    String signupPassword = SignupActivity.this.password;
                    client.postDelayedRunnable(() -> {
                        client.signUp(signupUsername, signupPassword, email, phone);
                    });
                }
                catch (Throwable ex) {
                    AppGlobals.getCoreSettings().logWarning("(SIGNUP)Failed to create account due to crypto error: " + ex.getMessage());
                    // A retry runnable is posted only while the progress dialog is still shown;
                    // otherwise the failure stays silent apart from the log.
                    if (hasDialog()) {
                        SeldezoBaseApplication.getInstance().postDelayedRunnable(new SignupRetryRunnable(this), 0);
                    }
                }
            }
        };
        task.start();
    }

    /**
     * The dialog is dismissed and the finish broadcast sent before setResult, then the result is 2
     * when "welcome" was set and 7 otherwise.
     */
    private void finishWithResult() {
        dismissDialog();
        unregisterFinishReceiver();
        sendFinishBroadcast();
        setResult(showWelcome ? 2 : 7);
        finish();
    }

    /**
     * Background work of this screen that reports back to it.
     */
    abstract static class SignupTask extends BackgroundTask {
        /**
         * The screen this task was started from, kept so the work can report back to it.
         */
        final SignupActivity activity;

        SignupTask(SignupActivity activity, String name) {
            super(name);
            this.activity = activity;
        }
    }
}
