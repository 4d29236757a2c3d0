/*
 * Shows and edits the settings of one PTT button, found by the "buttonId" intent extra. onCreate
 * binds the views, gets the button from the PTT button manager and attaches listeners. Those
 * listeners write each change onto the button and then call isButtonAllowed(buttonConfig, false),
 * or store VOX values in the ConfigStore. updateView runs on resume, on startup completion, on
 * selected events and on BLE address callbacks. It decides which controls are visible and fills
 * them by switching on the ordinal of the button's source type. In each contact slot, the
 * spinner's last item opens a picker activity, and onActivityResult stores the picked contact in
 * the slot remembered in contactIndex.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ConfigStore;
import com.seldezo.platform.buttons.PttButton;
import com.seldezo.client.core.PttButtonManager;
import com.seldezo.client.core.emergency.EmergencyManager;
import com.seldezo.core.bluetooth.AddressListener;
import com.seldezo.core.bluetooth.ButtonManager;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.buttons.BluetoothLePttButton;
import com.seldezo.platform.buttons.BluetoothSppButton;
import com.seldezo.platform.buttons.EmergencyButtonWrapper;
import com.seldezo.platform.buttons.HardwarePttButton;
import com.seldezo.platform.buttons.HeadsetButton;
import com.seldezo.platform.buttons.VoxPttButton;
import com.seldezo.pttbuttons.BleConnectionMonitor;
import com.seldezo.pttbuttons.ButtonSourceType;
import com.seldezo.pttbuttons.SppConnectionMonitor;
import com.seldezo.sdk.Activity;
import com.seldezo.sdk.SectionType;

import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.roster.ContactList;
import app.events.Event;
import app.text2.Strings;
import app.session.StringUtils;
import app.text.TextBuilders;

import java.text.NumberFormat;

/**
 * Implements AddressListener so BLE address selections can refresh the screen. It registers with
 * the ButtonManager from AppGlobals.getAnalyticsTracker() in onResume and unregisters in onPause,
 * so callbacks are expected only between those two calls.
 */
public class PttButtonConfigureActivity extends SeldezoActivity implements AddressListener {

    /**
     * The button being edited. updateView may replace it with an EmergencyButtonWrapper around it,
     * or unwrap it again, so every listener reads this field at event time instead of holding a
     * copy.
     */
    private com.seldezo.client.core.Contact buttonConfig;
    /**
     * Taken from AppGlobals.getConfig() in onCreate. updateView returns early for the headset, VOX
     * and emergency cases when it is null.
     */
    private ConfigStore settings;

    private TextView configureModeTitle;
    private Spinner configureModeSpinner;
    private TextView buttonTypeTitle;
    private TextView buttonConnectionText;
    private TextView buttonRssiText;
    private TextView buttonBatteryText;
    private TextView contactText1;
    private TextView contactText2;
    private TextView contactText3;
    private Spinner contactSpinner1;
    private TextView contactLockedText1;
    private Spinner contactSpinner2;
    private TextView contactLockedText2;
    private Spinner contactSpinner3;
    private TextView contactLockedText3;
    private CheckBox remoteControlCheckBox;
    private CheckBox showCheckBox;
    private CheckBox keepEnabledCheckBox;
    private TextView sensitivityTitle;
    private TextView sensitivityValue;
    private SeekBar sensitivitySeekBar;
    private TextView voiceTailoringTitle;
    private TextView voiceTailoringValue;
    private SeekBar voiceTailoringSeekBar;
    private TextView activationTimeTitle;
    private Spinner activationTimeSpinner;
    private TextView deactivationTimeTitle;
    private Spinner deactivationTimeSpinner;
    /**
     * Set in onCreate and set again on each updateView. Every edit is reported to it through
     * isButtonAllowed(buttonConfig, false).
     */
    private PttButtonManager buttonManager;
    private ConstrainedButton deleteButton;
    private RadioGroup buttonTypeGroup;
    private RadioButton buttonType1Radio;
    private RadioButton buttonType2Radio;
    /**
     * Account id of the signed-in user, passed to getContact for each contact slot.
     */
    private String userId;
    /**
     * Slot (0, 1 or 2) of the contact spinner that last reported a selection, or -1 before any.
     * onActivityResult ignores picker results while it is negative. It is kept in the instance
     * bundle under "contactIndex" so the slot survives recreation while the picker is open.
     */
    private int contactIndex = -1;
    /**
     * "TAB" extra returned by the picker. It is sent back on the next launch so the picker reopens
     * on the same tab. When it is empty, onContactSelected works out a default.
     */
    private String tab;

    /**
     * Used for source-type ordinals 14 to 17. It fills the first two contact spinners without
     * touching their labels or padlocks, and hides the mode, type, connection, battery, RSSI and
     * remote-control rows.
     */
    private void hideExtraControls() {
        setContactSpinner(contactSpinner1, buttonConfig.getContact(0, userId), null, null);
        setContactSpinner(contactSpinner2, buttonConfig.getContact(1, userId), null, null);

        configureModeTitle.setVisibility(View.GONE);
        configureModeSpinner.setVisibility(View.GONE);
        buttonTypeTitle.setVisibility(View.GONE);
        buttonConnectionText.setVisibility(View.GONE);
        buttonBatteryText.setVisibility(View.GONE);
        buttonRssiText.setVisibility(View.GONE);
        remoteControlCheckBox.setVisibility(View.GONE);
    }

    /**
     * Fills slots 2 and 3 once the caller has handled slot 1. A slot is locked to the connected
     * emergency channel when the client is ready, the channel exists and it lacks
     * hasPermissionTwo. Slot 2 is locked this way only when the limit is exactly 2, and slot 3
     * whenever the limit is 3 or more. Example: with limit 3 and such a channel, slot 2 stays an
     * editable spinner and slot 3 shows the locked emergency contact.
     */
    private void setupContactSpinners() {
        int contactLimit = buttonConfig.getContactLimit();
        SeldezoBaseApplication.getInstance();
        EmergencyManager emStore = SeldezoClientHelper.getClient().getStatusStore();
        ChannelWithSettings emergencyChannel = emStore.getConnectedContact();

        if (contactLimit >= 2) {
            if (contactLimit == 2 && emStore.isClientReady() && emergencyChannel != null && !emergencyChannel.hasPermissionTwo())
                showEmergencyContact(contactSpinner2, contactText2, contactLockedText2, emergencyChannel);
            else
                setContactSpinner(contactSpinner2, buttonConfig.getContact(1, userId), contactText2, contactLockedText2);
        }

        if (contactLimit >= 3) {
            if (emStore.isClientReady() && emergencyChannel != null && !emergencyChannel.hasPermissionTwo())
                showEmergencyContact(contactSpinner3, contactText3, contactLockedText3, emergencyChannel);
            else
                setContactSpinner(contactSpinner3, buttonConfig.getContact(2, userId), contactText3, contactLockedText3);
        }
    }

    /**
     * The adapter holds [contact, none, select] when id resolves to a contact, otherwise [none,
     * select]. onContactSelected depends on this layout: index 1 removes only when a contact is
     * set, and the last index opens the picker. Selecting index 0 here does nothing in
     * onContactSelected, because the list always has at least two items.
     */
    private void setContactSpinner(Spinner spinner, String id, TextView contactText, TextView lockedText) {
        // Clear locked text.
        if (lockedText != null)
            lockedText.setVisibility(View.GONE);

        // Clear padlock.
        if (contactText != null)
            contactText.setCompoundDrawables(null, null, null, null);

        // The lock text is hidden and the padlock cleared first, so a slot that
        // showEmergencyContact locked earlier goes back to normal when it is filled again.
        SeldezoBaseApplication.getInstance();
        Contact contact = SeldezoClientHelper.getClient().getContacts().getContact(id);
        Strings strings = AppGlobals.getNetworkFactory();

        AlertTypeAdapter adapter = new AlertTypeAdapter(this, R.layout.spinner_view_item);
        adapter.setDropDownViewResource(R.layout.spinner_drop_item);
        if (contact != null) {
            String title = ContactNames.getContactDisplayNameOrEmpty(contact);
            String description = ContactNames.getDefaultName(contact.getType());
            adapter.add(new AlertTypeAdapter.TwoLineText(title, description));
            adapter.setTwoLine(true);
        }
        adapter.add(strings.getString("advanced_button_contact_none"));
        adapter.add(strings.getString("advanced_button_contact_select"));
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
    }

    /**
     * Swaps the slot's spinner for a read-only text holding the contact's name, renames the slot
     * title and places a lock icon in the title's right-hand drawable position.
     */
    private void showEmergencyContact(Spinner spinner, TextView contactText, TextView lockedText, Contact contact) {
        lockedText.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);

        Strings strings = AppGlobals.getNetworkFactory();
        contactText.setText(strings.getString("advanced_button_emergency_contact_title"));
        lockedText.setText(ContactNames.getContactDisplayNameOrEmpty(contact));

        // Show padlock.
        Drawable d = LockedTextFormatter.getLockIcon(contactText);
        contactText.setCompoundDrawables(null, null, d, null);
    }

    /**
     * The list holds PTT at position 0 and toggle at 1, plus disabled at 2 only when isAvailable.
     * A DISABLED mode is shown one position lower than its value. The mode listener in onCreate
     * moves a chosen position equal to Mode.SPECIAL's value up by one, so the two together map
     * list positions to mode values with one value left out.
     */
    private void setActionTypeSpinner(Spinner spinner, int mode) {
        Strings strings = AppGlobals.getNetworkFactory();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_view_item);
        adapter.setDropDownViewResource(R.layout.spinner_drop_item);
        adapter.add(strings.getString("advanced_key_action_type_ptt"));
        adapter.add(strings.getString("advanced_key_action_type_toggle"));

        if (buttonConfig.isAvailable())
            adapter.add(strings.getString("advanced_key_action_type_disabled"));

        if (mode == PttButton.Mode.DISABLED.toValue())
            mode = mode - 1;

        spinner.setAdapter(adapter);
        // A mode of -1 falls back to the first item.
        spinner.setSelection(mode == -1 ? 0 : mode);
    }

    /**
     * Builds 21 items from 0 to 2000 in steps of 100. The value is an item index, expected in
     * 0..20, and -1 maps to 0. Example: a stored 300 arrives as 3 and shows "300", and the
     * onCreate listener writes position × 100 back.
     */
    private void setDelaySpinner(Spinner spinner, int value) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_view_item);
        adapter.setDropDownViewResource(R.layout.spinner_drop_item);

        for (int i = 0; i <= 20; i++)
            adapter.add(Integer.toString(i * 100));

        spinner.setAdapter(adapter);
        spinner.setSelection(value == -1 ? 0 : value);
    }

    /**
     * Returns without change until both the button and the client exist. The emergency wrap step
     * runs first so every branch below sees a button that matches the current emergency state:
     * wrapped when a connected emergency channel exists and the factory returns a wrapper,
     * unwrapped when none exists.
     */
    private void updateView() {
        if (buttonConfig == null)
            return;

        ClientCore client = AppGlobals.getClient();
        if (client == null)
            return;
        EmergencyManager emStore = client.getStatusStore();
        ChannelWithSettings emergencyChannel = emStore.getConnectedContact();

        boolean hasEmergencyChannel = emergencyChannel != null;
        if (hasEmergencyChannel && !(buttonConfig instanceof EmergencyButtonWrapper)) {
            EmergencyButtonWrapper wrapper = EmergencyButtonWrapper.ButtonWrapperFactory.create(buttonConfig, emStore.getConnectedContact());
            if (wrapper != null)
                buttonConfig = wrapper;
        }
        if (!hasEmergencyChannel && buttonConfig instanceof EmergencyButtonWrapper)
            buttonConfig = ((EmergencyButtonWrapper)buttonConfig).getWrapped();

        // Refreshes the manager and user id on each call, as well as the title, since the client
        // state may have changed since onCreate.
        updateTitle();
        buttonManager = AppGlobals.getPttButtons();
        userId = client.getAccount().getId();

        Strings strings = AppGlobals.getNetworkFactory();
        deleteButton.setText(strings.getString("menu_button_delete"));
        remoteControlCheckBox.setText(strings.getString("advanced_background_remote_control_enable"));

        // The delete button is shown only when isAvailableNow. Its click passes the current button
        // to the manager's isButtonAssigned and then closes the screen.
        if (buttonConfig.isAvailableNow()) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(view -> {
                buttonManager.isButtonAssigned(buttonConfig);
                finish();
            });
        } else
            deleteButton.setVisibility(View.GONE);

        // Contacts are shown only when the button supports them and the client is signed in or
        // ready. Example: limit 3 shows all three rows, limit 1 shows only the first, and no
        // support shows none.
        boolean supportsContacts = buttonConfig.supportsContacts() && (client.isSignedIn() || client.isReady());

        int contacts = supportsContacts ? buttonConfig.getContactLimit() : 0;

        contactText1.setVisibility(supportsContacts ? View.VISIBLE : View.GONE);
        contactSpinner1.setVisibility(supportsContacts ? View.VISIBLE : View.GONE);
        contactSpinner2.setVisibility(contacts > 1 ? View.VISIBLE : View.GONE);
        contactText2.setVisibility(contacts > 1 ? View.VISIBLE : View.GONE);
        contactSpinner3.setVisibility(contacts > 2 ? View.VISIBLE : View.GONE);
        contactText3.setVisibility(contacts > 2 ? View.VISIBLE : View.GONE);

        // Slot titles depend on the count: 2 gives primary and secondary, 3 gives first, second
        // and SOS. Any other count with support, such as 1, gives the generic title on slot 1
        // only.
        if (contacts == 2) {
            contactText1.setText(strings.getString("advanced_button_primary_contact_title"));
            contactText2.setText(strings.getString("advanced_button_secondary_contact_title"));
        } else if (contacts == 3) {
            contactText1.setText(strings.getString("advanced_button_first_contact_title"));
            contactText2.setText(strings.getString("advanced_button_second_contact_title"));
            contactText3.setText(strings.getString("advanced_button_sos_contact_title"));
        } else if (supportsContacts)
            contactText1.setText(strings.getString("advanced_button_contact_title"));

        // The type radio group and slot 1's lock text are reset on every refresh, and only the
        // headset and emergency branches show them again.
        buttonTypeGroup.setVisibility(View.GONE);
        contactLockedText1.setVisibility(View.GONE);

        // Branches follow the ordinal of the button's source type.
        switch (buttonConfig.getType().ordinal()) {
            case 10:
                setupKeyAction();
                break;

            case 11:
            case 12:
                // Headset2 and Headset3
                if (settings == null)
                    return;
                setupKeyAction();
                configureModeSpinner.setEnabled(false);
                configureModeSpinner.setBackgroundColor(
                        ContextCompat.getColor(this, R.color.transparent));
                buttonTypeTitle.setVisibility(View.VISIBLE);
                buttonTypeTitle.setText(strings.getString("options_ptt_button_headset_type_selection"));
                buttonTypeGroup.setVisibility(View.VISIBLE);
                // The listener is detached before check() so the programmatic selection below does
                // not rewrite the button type. It is attached again only when the server does not
                // set the headset mode.
                buttonTypeGroup.setOnCheckedChangeListener(null);
                buttonType1Radio.setText(strings.getString("options_ptt_button_headset_specialized_1"));
                buttonType2Radio.setText(strings.getString("options_ptt_button_headset_specialized_2"));
                // Checks the radio that matches the current type while no listener is attached.
                if (buttonConfig.getType() == ButtonSourceType.Headset3)
                    buttonTypeGroup.check(R.id.buttonType2);
                else
                    buttonTypeGroup.check(R.id.buttonType1);
                // A headset mode set by the server disables both radios and attaches no listener,
                // so the headset type cannot be changed from this screen.
                if (settings.getHeadsetMode().isSynced()) {
                    ViewGroup radioGroup = buttonTypeGroup;
                    for (int i = 0; i < radioGroup.getChildCount(); i++)
                        radioGroup.getChildAt(i).setEnabled(false);
                } else {
                    ViewGroup radioGroup = buttonTypeGroup;
                    for (int i = 0; i < radioGroup.getChildCount(); i++)
                        radioGroup.getChildAt(i).setEnabled(true);
                    // Maps the checked radio back to a headset type, saves it and renames the
                    // screen, since the title comes from getSortKey.
                    buttonTypeGroup.setOnCheckedChangeListener((group, checkedId) -> {
                        buttonConfig.setType(checkedId == R.id.buttonType2 ?
                            ButtonSourceType.Headset3 : ButtonSourceType.Headset2);
                        buttonManager.isButtonAllowed(buttonConfig, false);
                        updateTitle();
                    });
                }
                break;

            case 8: {
                // Bluetooth SPP button
                setContactSpinner(contactSpinner1, buttonConfig.getContact(0, userId), null, null);
                setupContactSpinners();
                configureModeTitle.setVisibility(View.GONE);
                configureModeSpinner.setVisibility(View.GONE);
                buttonBatteryText.setVisibility(View.GONE);
                buttonRssiText.setVisibility(View.GONE);
                remoteControlCheckBox.setVisibility(View.GONE);
                buttonTypeTitle.setVisibility(View.VISIBLE);
                buttonConnectionText.setVisibility(View.VISIBLE);
                buttonTypeTitle.setText(strings.getString("configure_ptt_button_bluetooth"));
                String buttonId = ((BluetoothSppButton)buttonConfig).getId();
                // The connection state comes from a new SppConnectionMonitor built on this
                // button's id and the shared SPP client.
                SppConnectionMonitor spp = new SppConnectionMonitor(buttonId, AppGlobals.getSppClient());
                if (spp.isConnected())
                    buttonConnectionText.setText(strings.getString("configure_ptt_button_connected"));
                else
                    buttonConnectionText.setText(strings.getString("configure_ptt_button_disconnected"));
                break;
            }

            case 13: {
                // Bluetooth LE button
                setContactSpinner(contactSpinner1, buttonConfig.getContact(0, userId), null, null);
                setupContactSpinners();
                configureModeTitle.setVisibility(View.GONE);
                configureModeSpinner.setVisibility(View.GONE);
                remoteControlCheckBox.setVisibility(View.GONE);
                buttonTypeTitle.setVisibility(View.VISIBLE);
                buttonConnectionText.setVisibility(View.VISIBLE);
                // The connection is read by casting the LE button's connection to
                // BleConnectionMonitor.
                boolean connected = ((BleConnectionMonitor)((BluetoothLePttButton) buttonConfig).getConnection()).isConnected();
                buttonTypeTitle.setText(strings.getString("configure_ptt_button_bluetooth_le"));
                if (connected)
                    buttonConnectionText.setText(strings.getString("configure_ptt_button_connected"));
                else
                    buttonConnectionText.setText(strings.getString("configure_ptt_button_disconnected"));
                // RSSI and battery are read only when the button is connected and the
                // ButtonManager exists, and each row appears only for a non-null value. The break
                // inside skips the two hide calls after this block. Example: an RSSI of -67
                // replaces "%value%" with the locale-formatted "-67".
                if (connected) {
                    ButtonManager btnMgr = AppGlobals.getAnalyticsTracker();
                    if (btnMgr != null) {
                        Integer rssi = btnMgr.getSignalLevel(buttonConfig.getId());
                        Integer battery = btnMgr.getBatteryLevel(buttonConfig.getId());

                        if (rssi != null){
                            String signal = strings.getString("configure_ptt_button_rssi").replace("%value%", NumberFormat.getInstance().format(rssi));
                            buttonRssiText.setText(signal);
                            buttonRssiText.setVisibility(View.VISIBLE);
                        } else
                            buttonRssiText.setVisibility(View.GONE);

                        if (battery != null){
                            buttonBatteryText.setText(StringUtils.formatPercent(battery));
                            buttonBatteryText.setVisibility(View.VISIBLE);
                        } else
                            buttonBatteryText.setVisibility(View.GONE);
                        break;
                    }
                }
                buttonRssiText.setVisibility(View.GONE);
                buttonBatteryText.setVisibility(View.GONE);
                break;
            }

            case 7: {
                // Hardware key
                Strings strings2 = AppGlobals.getNetworkFactory();
                // Any button that is not a HardwarePttButton gets key code -1, which hides the
                // key-code row.
                int keyCode = buttonConfig instanceof HardwarePttButton ?
                              ((HardwarePttButton)buttonConfig).getKeyCode() : -1;
                configureModeTitle.setText(strings2.getString("advanced_key_action_type"));
                setActionTypeSpinner(configureModeSpinner, buttonConfig.getMode().toValue());
                setContactSpinner(contactSpinner1, buttonConfig.getContact(0, userId), null, null);
                setContactSpinner(contactSpinner2, buttonConfig.getContact(1, userId), null, null);
                remoteControlCheckBox.setChecked(buttonConfig.isHandleInBackground());
                remoteControlCheckBox.setVisibility(View.VISIBLE);
                buttonTypeTitle.setVisibility(keyCode >= 0 ? View.VISIBLE : View.GONE);
                buttonConnectionText.setVisibility(keyCode >= 0 ? View.VISIBLE : View.GONE);
                buttonBatteryText.setVisibility(View.GONE);
                buttonRssiText.setVisibility(View.GONE);
                if (keyCode >= 0) {
                    buttonTypeTitle.setText(strings2.getString("configure_ptt_button_keycode"));
                    buttonConnectionText.setText(NumberFormat.getInstance().format(keyCode));
                }
                break;
            }

            case 9: {
                // Same controls as ordinal 7, except that the key-code row is always hidden.
                Strings strings3 = AppGlobals.getNetworkFactory();
                configureModeTitle.setText(strings3.getString("advanced_key_action_type"));
                setActionTypeSpinner(configureModeSpinner, buttonConfig.getMode().toValue());
                setContactSpinner(contactSpinner1, buttonConfig.getContact(0, userId), null, null);
                setContactSpinner(contactSpinner2, buttonConfig.getContact(1, userId), null, null);
                remoteControlCheckBox.setChecked(buttonConfig.isHandleInBackground());
                remoteControlCheckBox.setVisibility(View.VISIBLE);
                buttonTypeTitle.setVisibility(View.GONE);
                buttonConnectionText.setVisibility(View.GONE);
                buttonBatteryText.setVisibility(View.GONE);
                buttonRssiText.setVisibility(View.GONE);
                break;
            }

            case 19: {
                // VOX
                if (settings == null) {
                    return;
                }
                Strings strings4 = AppGlobals.getNetworkFactory();
                buttonTypeTitle.setVisibility(View.VISIBLE);
                buttonTypeTitle.setText(strings4.getString("configure_ptt_button_vox"));
                showCheckBox.setVisibility(View.VISIBLE);
                // The show checkbox mirrors hold-to-talk. Its onCreate listener maps checked to
                // HOLD_TO_TALK and unchecked to TOGGLE.
                showCheckBox.setChecked(((VoxPttButton) buttonConfig).isHoldToTalk());
                showCheckBox.setText(strings4.getString("configure_ptt_button_vox_show"));
                keepEnabledCheckBox.setVisibility(View.VISIBLE);
                keepEnabledCheckBox.setChecked(((VoxPttButton) buttonConfig).getKeepEnabledWhenScreenLocked());
                keepEnabledCheckBox.setText(strings4.getString("configure_ptt_button_vox_keep_enabled"));
                voiceTailoringTitle.setVisibility(View.VISIBLE);
                voiceTailoringTitle.setText(strings4.getString("configure_ptt_button_vox_voice_tailoring"));
                voiceTailoringSeekBar.setVisibility(View.VISIBLE);
                voiceTailoringValue.setVisibility(View.VISIBLE);
                sensitivityTitle.setVisibility(View.VISIBLE);
                sensitivityTitle.setText(strings4.getString("configure_ptt_button_vox_sensitivity"));
                sensitivitySeekBar.setVisibility(View.VISIBLE);
                sensitivityValue.setVisibility(View.VISIBLE);
                // Stored values are divided by 100 to get the spinner index, and values of 0 or
                // less pass through unchanged. Example: 300 gives index 3, 0 gives 0, and -1 gives
                // -1, which setDelaySpinner shows as the first item.
                int vAt = settings.getIntValue("voxActivationTime");
                setDelaySpinner(activationTimeSpinner, vAt > 0 ? vAt / 100 : vAt);
                // The key "voxDectivationTime" must match the key the deactivation listener writes
                // in onCreate.
                int vDt = settings.getIntValue("voxDectivationTime");
                setDelaySpinner(deactivationTimeSpinner, vDt > 0 ? vDt / 100 : vDt);
                activationTimeTitle.setVisibility(View.VISIBLE);
                activationTimeTitle.setText(strings4.getString("configure_ptt_button_vox_activation_time"));
                activationTimeSpinner.setVisibility(View.VISIBLE);
                deactivationTimeTitle.setVisibility(View.VISIBLE);
                deactivationTimeTitle.setText(strings4.getString("configure_ptt_button_vox_deactivation_time"));
                deactivationTimeSpinner.setVisibility(View.VISIBLE);
                configureModeTitle.setVisibility(View.GONE);
                configureModeSpinner.setVisibility(View.GONE);
                buttonConnectionText.setVisibility(View.GONE);
                buttonBatteryText.setVisibility(View.GONE);
                buttonRssiText.setVisibility(View.GONE);
                remoteControlCheckBox.setVisibility(View.GONE);
                break;
            }

            case 0: {
                // Shows only the action-type spinner, under the screen-key title. The contact rows
                // follow the visibility set above the switch.
                Strings strings5 = AppGlobals.getNetworkFactory();
                configureModeTitle.setText(strings5.getString("advanced_screen_key_action_type"));
                setActionTypeSpinner(configureModeSpinner, buttonConfig.getMode().toValue());
                buttonTypeTitle.setVisibility(View.GONE);
                buttonConnectionText.setVisibility(View.GONE);
                buttonBatteryText.setVisibility(View.GONE);
                buttonRssiText.setVisibility(View.GONE);
                remoteControlCheckBox.setVisibility(View.GONE);
                break;
            }

            case 6: {
                // Emergency button with a trigger delay
                if (settings == null) {
                    return;
                }
                Strings strings6 = AppGlobals.getNetworkFactory();

                SeldezoBaseApplication.getInstance();
                ChannelWithSettings channel = SeldezoClientHelper.getClient().getStatusStore().getConnectedContact();
                if (channel == null) {
                    return;
                }

                // Slot 1 is replaced by the channel's name as fixed text. The next refresh of
                // another branch shows the spinner again, through the visibility reset above the
                // switch.
                contactLockedText1.setVisibility(View.VISIBLE);
                contactSpinner1.setVisibility(View.GONE);
                contactLockedText1.setText(ContactNames.getContactDisplayNameOrEmpty(channel));
                remoteControlCheckBox.setVisibility(View.GONE);
                configureModeTitle.setVisibility(View.GONE);
                configureModeSpinner.setVisibility(View.GONE);
                buttonTypeTitle.setVisibility(View.VISIBLE);
                buttonTypeTitle.setText(strings6.getString("advanced_key_trigger_delay"));
                buttonConnectionText.setVisibility(View.VISIBLE);
                // The trigger delay is the configured hardware press duration, passed to
                // formatElapsed as an int.
                buttonConnectionText.setText(strings6.formatElapsed(settings.getEmergencyButtonHardwarePressDuration().getValue().intValue()));
                buttonBatteryText.setVisibility(View.GONE);
                buttonRssiText.setVisibility(View.GONE);
                break;
            }

            // These ordinals keep only the first two contact spinners; no type-specific controls
            // are shown.
            case 14:
            case 15:
            case 16:
            case 17:
                hideExtraControls();
                break;

            default:
                break;
        }
    }

    /**
     * Maps seek bar progress 0..3 to a label key. The seek bar's maximum of 3 keeps user input in
     * range. A stored value outside 0..3 falls through with an empty key.
     */
    private void setSensitivityLabel(int value) {
        Strings strings = AppGlobals.getNetworkFactory();
        String labelKey = "";

        switch (value) {
            case 0:
                labelKey = "vox_sensitivity_low";
                break;
            case 1:
                labelKey = "vox_sensitivity_moderate";
                break;
            case 2:
                labelKey = "vox_sensitivity_high";
                break;
            case 3:
                labelKey = "vox_sensitivity_extreme";
                break;
        }

        sensitivityValue.setText(strings.getString(labelKey));
    }

    /**
     * Same mapping as the sensitivity label, for the voice-tailoring seek bar.
     */
    private void setVoiceTailoringLabel(int value) {
        Strings strings = AppGlobals.getNetworkFactory();
        String labelKey = "";

        switch (value) {
            case 0:
                labelKey = "vox_voice_tailoring_low";
                break;
            case 1:
                labelKey = "vox_voice_tailoring_moderate";
                break;
            case 2:
                labelKey = "vox_voice_tailoring_high";
                break;
            case 3:
                labelKey = "vox_voice_tailoring_extreme";
                break;
        }

        voiceTailoringValue.setText(strings.getString(labelKey));
    }

    /**
     * Returns a tab name by the section's ordinal: 0, 1 and 2 each give one of the three names,
     * and any other ordinal gives null. The tab-list builder in onContactSelected skips null.
     */
    private static String getTabName(SectionType tab) {
        switch (tab.ordinal()) {
            case 0:
                return "RECENTS";
            case 1:
                return "USERS";
            case 2:
                return "CHANNELS";
        }
        return null;
    }

    /**
     * Uses the button's sort key as the screen title.
     */
    private void updateTitle() {
        if (buttonConfig == null)
            return;
        setTitle(buttonConfig.getSortKey());
    }

    /**
     * Static with the activity passed in, and shared by all three contact spinners, each passing
     * its slot. Index 0 does nothing. Example with a set contact: index 1 ("none") removes it and
     * saves, and index 2 opens the picker. Without a contact, the list is [none, select], so index
     * 1 is the last item and opens the picker.
     */
    static void onContactSelected(PttButtonConfigureActivity activity, Spinner spinner, int index, int contact) {
        activity.contactIndex = contact;
        ClientCore client = TextBuilders.getAppCore();
        String userId = client.getAccount().getId();

        if (activity.buttonConfig.getContact(contact, activity.userId) != null && index == 1) {
            activity.buttonConfig.removeContact(contact, userId);
            activity.buttonManager.isButtonAllowed(activity.buttonConfig, false);
        } else if (index == spinner.getAdapter().getCount() - 1) {
            // Exceptions while building or starting the picker are swallowed, so a failed launch
            // leaves the screen unchanged.
            try {
                SectionType section = SectionType.CHANNELS;
                SectionType section2 = SectionType.RECENTS;
                SectionType section3 = SectionType.USERS;
                Intent intent = new Intent(activity, Activity.class);
                intent.setAction(Intent.ACTION_PICK);
                String tab = activity.tab;
                // With no remembered tab, the default is USERS. It becomes CHANNELS when there are
                // no direct contacts but some non-direct ones, or RECENTS when there are no
                // contacts of either kind but recents exist.
                if (ImageUtils.isEmpty(tab)) {
                    tab = getTabName(section3);
                    ContactList contacts = client.getContacts();
                    if (contacts.getDirectContactCount() == 0) {
                        if (contacts.getNonDirectCount() > 0) {
                            tab = getTabName(section);
                        } else if (client.getMessages().hasRecents()) {
                            tab = getTabName(section2);
                        }
                    }
                }

                // Joins the three sections' tab names with commas, in RECENTS, USERS, CHANNELS
                // order. Null names are left out, and an empty string is sent if none map.
                SectionType[] tabs = new SectionType[] { SectionType.RECENTS, SectionType.USERS, SectionType.CHANNELS };
                StringBuilder sb = null;
                for (int i = 0; i < 3; i++) {
                    String t = getTabName(tabs[i]);
                    if (t != null) {
                        if (sb == null)
                            sb = new StringBuilder(t);
                        else {
                            sb.append(",");
                            sb.append(t);
                        }
                    }
                }

                String tabss = sb != null ? sb.toString() : "";
                intent.putExtra("TABS", tabss);
                intent.putExtra("TAB", tab);
                intent.putExtra("THEME", "SELDEZO");
                intent.putExtra("configuringButton", true);
                // Request code 0 is the one onActivityResult accepts.
                activity.startActivityForResult(intent, 0);
            } catch (Throwable ignored) { }
        }
    }

    /**
     * Casts the button to HeadsetButton, so it must only run for the headset source-type ordinals
     * 10 to 12. It shows the action-type spinner, the first two contact spinners and the
     * remote-control checkbox, and hides the type, connection, battery and RSSI rows. The headset
     * branch shows the type title again afterwards.
     */
    private void setupKeyAction() {
        Strings strings = AppGlobals.getNetworkFactory();
        HeadsetButton headsetButton = (HeadsetButton)buttonConfig;
        configureModeTitle.setText(strings.getString("advanced_key_action_type"));
        setActionTypeSpinner(configureModeSpinner, headsetButton.getMode().toValue());
        configureModeTitle.setVisibility(View.VISIBLE);
        configureModeSpinner.setVisibility(View.VISIBLE);
        setContactSpinner(contactSpinner1, buttonConfig.getContact(0, userId), null, null);
        setContactSpinner(contactSpinner2, buttonConfig.getContact(1, userId), null, null);
        remoteControlCheckBox.setChecked(headsetButton.isHandleInBackground());
        remoteControlCheckBox.setVisibility(View.VISIBLE);
        buttonTypeTitle.setVisibility(View.GONE);
        buttonConnectionText.setVisibility(View.GONE);
        buttonBatteryText.setVisibility(View.GONE);
        buttonRssiText.setVisibility(View.GONE);
    }

    @Override
    protected void onStartupComplete() {
        // Refreshes once the app's startup work completes, which covers a screen opened while the
        // client was not yet ready.
        updateView();
        updateTitle();
    }

    @Override
    public void setData(Event event) {
        // The base class handles every event first. Only the four listed types also trigger a
        // refresh.
        super.setData(event);
        // Event types that require a refresh.
        int type = event.getType2();
        if (type == 7 || type == 72 || type == 100 || type == 118)
            updateView();
    }

    @Override
    public void onAddressSelected(String address) {
        // Refreshes only for a BLE button whose id equals the selected address. All other
        // callbacks are ignored.
        if (buttonConfig == null)
            return;
        if (buttonConfig.getType() != ButtonSourceType.BluetoothLe)
            return;
        if (address.equals(buttonConfig.getId()))
            updateView();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        // The returned tab is stored for any result carrying data, even one that is not RESULT_OK,
        // before the other checks run.
        super.onActivityResult(requestCode, responseCode, data);
        if (data == null)
            return;

        tab = data.getStringExtra("TAB");
        if (contactIndex >= 0) {
            // A contact is added only when a slot is pending, the request code is 0, the result is
            // RESULT_OK, the name is non-empty and a contact matching the name and type exists.
            // The onResume refresh that follows shows the new contact.
            if (requestCode == 0 && responseCode == RESULT_OK) {
                String name = data.getStringExtra("CONTACT_NAME");
                int type = data.getIntExtra("CONTACT_TYPE", 0);

                if (ImageUtils.isEmpty(name))
                    return;

                SeldezoBaseApplication.getInstance();
                Contact contact = SeldezoClientHelper.getClient().getContacts().findByName(name, type);
                if (contact == null)
                    return;

                SeldezoBaseApplication.getInstance();
                // Stores the contact at the remembered slot for the current account, then reports
                // the change to the manager.
                buttonConfig.addContact(contactIndex, SeldezoClientHelper.getClient().getAccount().getId(), contact.getId());
                buttonManager.isButtonAllowed(buttonConfig, false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The ConfigStore is read before the layout, so the VOX listeners below can capture it.
        super.onCreate(savedInstanceState);
        settings = AppGlobals.getConfig();

        // A layout that fails to inflate closes the screen instead of leaving it half built.
        try {
            setContentView(R.layout.activity_ptt_button_configure);
        } catch (Throwable ex) {
            AppGlobals.getCoreSettings().error("Can't start ptt button configure activity", ex);
            finish();
            return;
        }

        configureModeTitle = (TextView)findViewById(R.id.configureModeTitle);
        configureModeSpinner = (Spinner)findViewById(R.id.configureModeSpinner);
        buttonTypeTitle = (TextView)findViewById(R.id.buttonTypeTitle);
        buttonConnectionText = (TextView)findViewById(R.id.buttonConnectionTextView);
        buttonRssiText = (TextView)findViewById(R.id.buttonRSSITextView);
        buttonBatteryText = (TextView)findViewById(R.id.buttonBatteryLevelTextView);
        contactText1 = (TextView)findViewById(R.id.contactTextView);
        contactText2 = (TextView)findViewById(R.id.contactTextView2);
        contactText3 = (TextView)findViewById(R.id.contactTextView3);
        contactSpinner1 = (Spinner)findViewById(R.id.buttonContactSpinner);
        contactLockedText1 = (TextView)findViewById(R.id.contactLockedTextView);
        contactSpinner2 = (Spinner)findViewById(R.id.buttonContactSpinner2);
        contactLockedText2 = (TextView)findViewById(R.id.contactLockedTextView2);
        contactSpinner3 = (Spinner)findViewById(R.id.buttonContactSpinner3);
        contactLockedText3 = (TextView)findViewById(R.id.contactLockedTextView3);
        remoteControlCheckBox = (CheckBox)findViewById(R.id.backgroundRemoteControlCheckBox);
        showCheckBox = (CheckBox)findViewById(R.id.showCheckBox);
        sensitivityTitle = (TextView)findViewById(R.id.sensitivityTextView);
        sensitivityValue = (TextView)findViewById(R.id.sensitivityValueTextView);
        sensitivitySeekBar = (SeekBar)findViewById(R.id.sensitivitySeekBar);
        voiceTailoringTitle = (TextView)findViewById(R.id.voiceTailoringTextView);
        voiceTailoringValue = (TextView)findViewById(R.id.voiceTailoringValueTextView);
        voiceTailoringSeekBar = (SeekBar)findViewById(R.id.voiceTailoringSeekBar);
        activationTimeTitle = (TextView)findViewById(R.id.activationTimeTextView);
        activationTimeSpinner = (Spinner)findViewById(R.id.activationTimeSpinner);
        deactivationTimeTitle = (TextView)findViewById(R.id.deactivationTimeTextView);
        deactivationTimeSpinner = (Spinner)findViewById(R.id.deactivationTimeSpinner);
        deleteButton = (ConstrainedButton)findViewById(R.id.buttonDelete);
        buttonTypeGroup = (RadioGroup)findViewById(R.id.buttonTypeOptions);
        buttonType1Radio = (RadioButton)findViewById(R.id.buttonType1);
        buttonType2Radio = (RadioButton)findViewById(R.id.buttonType2);
        // Any of the listed controls missing closes the screen, since updateView and the listeners
        // use them without null checks.
        if (configureModeTitle == null || configureModeSpinner == null ||
                buttonTypeTitle == null || buttonConnectionText == null ||
                buttonRssiText == null || buttonBatteryText == null ||
                contactText1 == null || contactText2 == null ||
                contactSpinner1 == null || contactSpinner2 == null ||
                remoteControlCheckBox == null || showCheckBox == null ||
                sensitivityTitle == null || sensitivityValue == null ||
                sensitivitySeekBar == null || voiceTailoringTitle == null ||
                voiceTailoringValue == null || voiceTailoringSeekBar == null ||
                activationTimeTitle == null || activationTimeSpinner == null ||
                deactivationTimeTitle == null || deactivationTimeSpinner == null ||
                deleteButton == null) {
            AppGlobals.getCoreSettings().warn("Can't start ptt button configure activity (can't find a control)");
            finish();
            return;
        }

        Intent intent = getIntent();
        if (intent == null) {
            AppGlobals.getCoreSettings().warn("Can't start ptt button configure activity #1");
            finish();
            return;
        }
        // Restores the pending slot right away so it is already set when a picker result arrives
        // after recreation.
        if (savedInstanceState != null)
            contactIndex = savedInstanceState.getInt("contactIndex", contactIndex);

        ClientCore client = AppGlobals.getClient();
        if (client == null) {
            AppGlobals.getCoreSettings().warn("Can't start ptt button configure activity: app is still starting");
            finish();
            return;
        }
        buttonManager = AppGlobals.getPttButtons();
        userId = client.getAccount().getId();
        // A missing or unknown button id closes the screen. Every later step needs a button.
        buttonConfig = buttonManager.getButtonById(intent.getStringExtra("buttonId"));

        if (buttonConfig == null) {
            AppGlobals.getCoreSettings().warn("Can't start ptt button configure activity #2");
            finish();
            return;
        }

        configureModeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Undoes the skip made in setActionTypeSpinner: a position equal to Mode.SPECIAL's
                // value is moved up one before it becomes a mode.
                if (position == PttButton.Mode.SPECIAL.toValue())
                    position++;
                // The comparison keeps the programmatic setSelection in updateView from saving an
                // unchanged mode again.
                if (buttonConfig.getMode().toValue() != position) {
                    buttonConfig.setMode(PttButton.Mode.fromValue(position));
                    buttonManager.isButtonAllowed(buttonConfig, false);
                }
            }

            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        contactSpinner1.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Each contact spinner passes its own slot (0, 1 or 2) to the shared handler.
                onContactSelected(PttButtonConfigureActivity.this, contactSpinner1, position, 0);
            }

            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        contactSpinner2.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                onContactSelected(PttButtonConfigureActivity.this, contactSpinner2, position, 1);
            }

            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        contactSpinner3.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                onContactSelected(PttButtonConfigureActivity.this, contactSpinner3, position, 2);
            }

            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        remoteControlCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The comparison keeps setChecked in updateView from reporting an unchanged value to
            // the manager.
            if (buttonConfig.isHandleInBackground() != isChecked) {
                buttonConfig.setHandleInBackground(isChecked);
                buttonManager.isButtonAllowed(buttonConfig, false);
            }
        });

        showCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Applies only to VOX buttons: checked means HOLD_TO_TALK, unchecked means TOGGLE.
            if (buttonConfig.getType() == ButtonSourceType.Vox) {
                buttonConfig.setMode(isChecked ? PttButton.Mode.HOLD_TO_TALK : PttButton.Mode.TOGGLE);
                buttonManager.isButtonAllowed(buttonConfig, false);
            }
        });

        keepEnabledCheckBox = (CheckBox)findViewById(R.id.keepEnabledCheckBox);
        keepEnabledCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Applies only to VOX buttons, whose cast to VoxPttButton this check guards.
            if (buttonConfig.getType() == ButtonSourceType.Vox) {
                ((VoxPttButton) buttonConfig).setKeepEnabledWhenScreenLocked(isChecked);
                buttonManager.isButtonAllowed(buttonConfig, false);
            }
        });

        // Captured as a final local so the anonymous listeners below can use it.
        final ConfigStore configStore = settings;
        // A maximum of 3 gives four levels, 0 to 3, matching the four label keys.
        sensitivitySeekBar.setMax(3);

        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes on every progress change, including the setProgress call below.
                setSensitivityLabel(progress);
                configStore.setIntValue("voxSensitivity", progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // The listener is attached before setProgress so that restoring the value updates the
        // label. The explicit label call covers a stored 0: it equals the current progress, so
        // setProgress fires no callback.
        int sensitivitySB = configStore.getIntValue("voxSensitivity");
        sensitivitySeekBar.setProgress(sensitivitySB);
        setSensitivityLabel(sensitivitySB);

        // Uses the same four levels and the same restore order as the sensitivity seek bar.
        voiceTailoringSeekBar.setMax(3);

        voiceTailoringSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setVoiceTailoringLabel(progress);
                configStore.setIntValue("voxVoiceTailoring", progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        int voiceTailoringSB = configStore.getIntValue("voxVoiceTailoring");
        voiceTailoringSeekBar.setProgress(voiceTailoringSB);
        setVoiceTailoringLabel(voiceTailoringSB);

        activationTimeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Stores the spinner index × 100. Example: index 5 stores 500, which updateView
                // turns back into index 5.
                configStore.setIntValue("voxActivationTime", position * 100);
            }

            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        deactivationTimeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Writes the same "voxDectivationTime" key that updateView reads.
                configStore.setIntValue("voxDectivationTime", position * 100);
            }

            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
    }

    public void onDestroy() {
        super.onDestroy();
        // Hands the activity to ListViews.releaseActivityViews after the base teardown.
        ListViews.releaseActivityViews(this);
    }

    /**
     * Only the home item is handled, and it closes the screen. Any other item returns false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters from the ButtonManager added in onResume, if one exists.
        ButtonManager bm = AppGlobals.getAnalyticsTracker();
        if (bm != null)
            bm.removeHandler(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle instance) {
        super.onRestoreInstanceState(instance);
        if (instance != null) {
            // Keeps the current slot when the bundle has no saved value.
            contactIndex = instance.getInt("contactIndex", contactIndex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the screen to analytics, registers for BLE callbacks and refreshes, so changes
        // made while paused, including a picked contact, are shown.
        Analytics.getInstance().trackScreen("/Settings/PTTButtonConfigure", null);
        ButtonManager bm = AppGlobals.getAnalyticsTracker();
        if (bm != null)
            bm.addHandler(this);

        updateView();
    }

    @Override
    protected void onSaveInstanceState(Bundle instance) {
        super.onSaveInstanceState(instance);
        // Saves the pending slot so a picker result can find it after the activity is recreated.
        instance.putInt("contactIndex", contactIndex);
    }
}
