/*
 * Lets the user type a short alert and send it to one contact, found by the id in the
 * "com.seldezo.id" intent extra. onCreate inflates the layout, finds the controls and resolves the
 * contact, finishing at once if any lookup fails. It shows the delivery-type spinner only for
 * contact types 1 and 3, then onStartupComplete sets the title and info text. The IME Done action
 * or the send menu item calls sendAlert, which checks the input, sets isSending and hands the text
 * to the client core. Results come back to a listener that posts runnables to the UI thread.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.LogKt;
import com.seldezo.client.core.StateListener;
import com.seldezo.platform.App;
import com.seldezo.pttbuttons.ButtonSourceType;

import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.roster.User;
import app.session.StringUtils;
import app.text2.Strings;

/**
 * Send alert.
 */
@SuppressLint("Registered")
public class SendAlertActivity extends SeldezoActivity
{
    // ....................................................................
    // Data
    // ....................................................................

    Contact alertTarget;
    /**
     * Set when a send starts; while true, further sendAlert calls return at once and the delayed
     * sending message can still appear.
     */
    boolean isSending;

    // ....................................................................
    // View
    // ....................................................................

    View rootView;
    private TextView typeInfoView;
    private TextView alertInfoView;
    private Spinner typeSpinner;
    private EditText messageInput;

    // ....................................................................
    // View operations
    // ....................................................................

    private void sendAlert()
    {
        // Every guard returns silently, so a repeat tap during a send or a tap after the activity
        // starts finishing does nothing.
        Contact contact = alertTarget;
        if (contact == null)
            return;
        if (messageInput == null)
            return;
        if (isSending)
            return;
        if (!hasDialog() || isFinishing())
            return;

        String text = messageInput.getText().toString();
        if (text == null)
            text = "";

        text = StringUtils.normalizeText(text, true);

        int type = contact.getType();

        Contact alertContact = alertTarget;
        ChannelWithSettings alertChannel = ((alertContact instanceof ChannelWithSettings) ? (ChannelWithSettings)alertContact : null);
        boolean isChannelWithState = (alertChannel != null) && (alertChannel.getState() != null);
        // Empty text is refused with a toast only for channel types 1, 3 and 4; a user alert (type
        // 0) may be sent empty.
        if (text.length() == 0)
        {
            // Channel alerts can't be empty
            Strings strings = App.getNetworkFactory();
            if ((type == 1) || (type == 3) || (type == 4))
            {
                String emptyWarning = strings.getString("alert_channel_empty");
                showToast(emptyWarning);
                return;
            }
        }

        // The flag, the disabled root view and the hidden keyboard are all set before the request,
        // so the UI is locked even if the client answers at once.
        isSending = true;

        setSendingState(true);
        rootView.setEnabled(false);

        KeyboardUtils.hideKeyboard(this);

        // Both callbacks post work rather than touching views directly, passing the contact type
        // and channel-state flag captured above.
        StateListener listener = new SendAlertTask(this)
        {
            @Override
            public void onErrorCode(final int error)
            {
                App.getUiRunner().submit(new AlertSentToastRunnable(this, type, error, isChannelWithState));
            }

            @Override
            public void onActiveChanged(boolean active)
            {
                SeldezoBaseApplication.getInstance().postDelayedRunnable(new SendAlertResultRunnable(this, type, active, isChannelWithState), 0);
            }
        };

        // Type 0 targets are cast to User and go through requestUserAction; for any type other
        // than 0, 1, 3 or 4, no request is made.
        if (type == 0)
        {
            ClientCore client = SeldezoClientHelper.getClient();
            User alertUser = (User)alertTarget;
            client.requestUserAction(alertUser, text, listener, true);
        }
        else if ((type == 1) || (type == 3) || (type == 4))
        {
            ClientCore client = SeldezoClientHelper.getClient();
            ChannelWithSettings targetChannel = (ChannelWithSettings)alertTarget;
            int alertType;
            // Type 4 always uses delivery type 3. Otherwise spinner position 1 ("all") maps to 3,
            // and position 0 or a missing spinner maps to 1.
            if (getAlertType() == 4)
                alertType = 3;
            else
                alertType = ((typeSpinner != null) && (typeSpinner.getSelectedItemPosition() == 1)) ? 3 : 1;
            client.sendAlertToContact(targetChannel, text, alertType, listener, ButtonSourceType.Screen);
        }
    }

    /**
     * Starting a send only schedules a check; the sending message shows 250 ms later, and only if
     * the send is still pending and the dialog still exists.
     */
    private void setSendingState(boolean sending)
    {
        if (sending)
        {
            SeldezoBaseApplication.getInstance().postDelayedRunnable(() ->
            {
                if (isSending && hasDialog())
                    setSendingState(false);
            }, 250);
        }
        else
            showMessage(App.getNetworkFactory().getString("alert_sending"));
    }

    /**
     * Returns -1 when there is no target, which matches no branch in the callers.
     */
    private int getAlertType()
    {
        Contact contact = alertTarget;
        return (contact != null) ? contact.getType() : -1;
    }

    /**
     * Rebuilds the adapter on every call with two entries, connected and all, picking the admin
     * wording of the info lines when the current user is an admin.
     */
    private void populateTypeSpinner(int position)
    {
        AlertTypeAdapter adapter = new AlertTypeAdapter(this, R.layout.spinner_view_item);
        adapter.setDropDownViewResource(R.layout.spinner_drop_item);
        typeSpinner.setAdapter(adapter);
        Strings strings = App.getNetworkFactory();
        boolean isAtWork = SeldezoClientHelper.getClient().isCurrentUserAdmin();
        adapter.addPair(strings.getString("alert_channel_type_connected"), strings.getString(isAtWork ? "alert_channel_type_connected_info_atwork" : "alert_channel_type_connected_info"));
        adapter.addPair(strings.getString("alert_channel_type_all"), strings.getString(isAtWork ? "alert_channel_type_all_info_atwork" : "alert_channel_type_all_info"));
        // Only positions 0 and 1 exist; anything else, such as -1 or 5, falls back to 0.
        typeSpinner.setSelection((position < 0) || (position >= 2) ? 0 : position);
    }

    // ....................................................................
    // Events
    // ....................................................................

    @Override
    protected void onStartupComplete()
    {
        // Fills in the title and info text for the target's type; types outside 0, 1, 3 and 4
        // leave both null.
        Contact contact = alertTarget;
        if (contact == null)
            return;
        if (messageInput == null)
            return;
        if (!hasDialog() || isFinishing())
            return;

        int alertType = getAlertType();

        Strings strings = App.getNetworkFactory();
        String title = null;
        String alertInfo = null;
        if ((alertType == 1) || (alertType == 3))
        {
            title = strings.getString("alert_channel");
            alertInfo = strings.getString("alert_channel_info");
        }
        else if (alertType == 4)
        {
            title = strings.getString("alert_adhoc");
            alertInfo = strings.getString("alert_adhoc_info");
        }
        else if (alertType == 0)
        {
            title = strings.getString("alert_user");
            alertInfo = strings.getString("alert_user_info");
        }

        setTitle(title);

        if ((alertType == 1) || (alertType == 3))
        {
            typeInfoView.setText(strings.getString("alert_channel_type"));
            // Repopulating only when an adapter already exists keeps the current selection; in
            // onCreate this method runs before populateTypeSpinner(0).
            if (typeSpinner.getAdapter() != null)
                populateTypeSpinner(typeSpinner.getSelectedItemPosition());
        }

        // Passes the info text, the %name% token, the contact's display name and a link style
        // chosen by theme to the highlight helper.
        alertInfoView.setText(ListViews.highlightSubstring(alertInfo, "%name%", ContactNames.getContactDisplayNameOrEmpty(alertTarget), isLightTheme() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link));

        if (isSending)
            showMessage(App.getNetworkFactory().getString("feedback_sending"));
        supportInvalidateOptionsMenu();
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Any missing control or unknown contact id throws inside the try, which logs and finishes
        // the activity before the views are set up.
        super.onCreate(savedInstanceState);

        // Paired with markInactive in onDestroy, which also runs when onCreate finishes early.
        SeldezoBaseApplication.getInstance().markActive();
        try
        {
            LayoutInflater inflater = getLayoutInflater();
            int id = R.layout.activity_send_alert;
            setContentView(rootView = inflater.inflate(id, null));

            typeInfoView = (TextView)rootView.findViewById(R.id.type_info);
            typeSpinner = (Spinner)rootView.findViewById(R.id.type);
            alertInfoView = (TextView)rootView.findViewById(R.id.alert_info);
            messageInput = (EditText)rootView.findViewById(R.id.data);

            if ((typeInfoView == null) || (typeSpinner == null) || (alertInfoView == null) || (messageInput == null))
                throw new Exception("no controls");

            String id2 = getIntent().getStringExtra("com.seldezo.id");
            alertTarget = SeldezoClientHelper.getClient().getContacts().getContact(id2);
            if (alertTarget == null)
                throw new Exception("no id");
        }
        catch (Throwable ex)
        {
            LogKt.logError("Can't start user alert activity", ex);
            finish();

            return;
        }

        getAlertType();

        // Only channel types 1 and 3 offer a choice of delivery type; type 4 is always sent as
        // type 3.
        boolean supportsTypes = (getAlertType() == 1) || (getAlertType() == 3);
        typeInfoView.setVisibility(supportsTypes ? View.VISIBLE : View.GONE);
        typeSpinner.setVisibility(supportsTypes ? View.VISIBLE : View.GONE);

        onStartupComplete();

        if (supportsTypes)
            populateTypeSpinner(0);
        // Input is capped at 140 characters.
        messageInput.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(140),
        });
        // Only IME_ACTION_DONE is consumed and triggers a send; other actions fall through to the
        // default handling.
        messageInput.setOnEditorActionListener((textView, actionId, event) ->
        {
            boolean imeHandled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                imeHandled = true;
                sendAlert();
            }

            return imeHandled;
        });
        messageInput.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Menu items are built in onPrepareOptionsMenu so they can be rebuilt after
        // supportInvalidateOptionsMenu.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Clearing first keeps repeated preparations from adding duplicate send items.
        menu.clear();

        Strings strings = App.getNetworkFactory();

        MenuItem menuItem = menu.add(0, R.id.menu_send, 0, strings.getString("button_send"));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        addActionBarItem(menuItem, true, true, "ic_send");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The action bar's home button closes the activity without sending.
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        else if (id == R.id.menu_send)
        {
            sendAlert();
            return true;
        }
        else
            return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        KeyboardUtils.hideKeyboard(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (null != alertTarget)
        {
            // User targets are tracked without a name; channel targets pass their name as the
            // second value.
            Analytics.getInstance().trackScreen(alertTarget.getType() == 0 ? "/UserAlert" : "/ChannelAlert", alertTarget.getType() == 0 ? null : alertTarget.getName());

            findViewById(R.id.data).requestFocus();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        SeldezoBaseApplication.getInstance().markInactive();
    }

    /**
     * Receives the result of one send for this activity.
     */
    abstract static class SendAlertTask implements StateListener
    {
        /**
         * The activity whose send this listener reports on, made available to the runnables posted
         * from the callbacks.
         */
        final SendAlertActivity activity;

        SendAlertTask(SendAlertActivity activity)
        {
            this.activity = activity;
        }
    }
}
