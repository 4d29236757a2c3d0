/*
 * Drives an options popup for the contact shown on a talk screen: a volume slider, a
 * mute-untrusted check row, and three spinners for channel images, alerts and texts. loadData
 * decides which sections apply to the current item and fills them. User changes come back through
 * onItemSelected, onClick and onProgressChanged, and each sends the new value to the client on its
 * executor. Programmatic updates detach the spinner or seek bar listener first and queue a
 * zero-delay runnable afterwards, so setting a value stays apart from the listener that would send
 * it. Subclasses supply the advanced user and the toast display.
 */
package com.seldezo.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.incoming.MessageEnvironment;
import com.seldezo.client.core.packet.StatusFilter;
import com.seldezo.platform.App;
import com.seldezo.ui.pickers.AlertsChoices;
import com.seldezo.ui.pickers.ChoiceList;
import com.seldezo.ui.pickers.YesNoChoices;

import app.device.TaskExecutor;
import app.cache.ChannelInfo;
import app.events.Event;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.roster.User;
import app.text2.Strings;

import java.text.NumberFormat;

abstract public class TalkScreenOptions extends PopupMenuBase {
    private View volumeView;
    private TextView volumeLabel;
    private TextView volumeValue;
    private SeekBar volumeSeek;
    private LinearLayout imagesAlertsLayout;
    private View muteUntrustedView;
    private View imagesView;
    private TextView imagesLabel;
    private Spinner imagesSpinner;
    private View alertsView;
    private TextView alertsLabel;
    private Spinner alertsSpinner;
    private View textsView;
    private TextView textsLabel;
    private Spinner textsSpinner;
    /**
     * Each ChoiceList maps spinner positions to setting values in both directions through valueAt
     * and positionForValue; images and texts use yes and no choices, alerts their own list.
     */
    private final ChoiceList imageOptions = new YesNoChoices();
    private final ChoiceList alertOptions = new AlertsChoices();
    private final ChoiceList textOptions = new YesNoChoices();

    public TalkScreenOptions(View parent, View container, ImageButton button) {
        super(parent, container, button);

        // Without a container every view field stays null and no listener is attached.
        if (container == null) {
            return;
        }

        volumeView = container.findViewById(R.id.volume);
        volumeLabel = (TextView)volumeView.findViewById(R.id.volume_label);
        volumeValue = (TextView)volumeView.findViewById(R.id.volume_value);
        volumeSeek = (SeekBar)volumeView.findViewById(R.id.volume_seek);

        imagesAlertsLayout = (LinearLayout)container.findViewById(R.id.images_alerts);
        muteUntrustedView = container.findViewById(R.id.mute_untrusted);
        imagesView = imagesAlertsLayout.findViewById(R.id.images);
        imagesLabel = (TextView)imagesView.findViewById(R.id.images_label);
        imagesSpinner = (Spinner)imagesView.findViewById(R.id.images_spin);
        alertsView = imagesAlertsLayout.findViewById(R.id.alerts);
        alertsLabel = (TextView)alertsView.findViewById(R.id.alerts_label);
        alertsSpinner = (Spinner)alertsView.findViewById(R.id.alerts_spin);
        textsView = imagesAlertsLayout.findViewById(R.id.texts);
        textsLabel = (TextView)textsView.findViewById(R.id.texts_label);
        textsSpinner = (Spinner)textsView.findViewById(R.id.texts_spin);

        // If any view is missing, construction is aborted with an exception after destroy has run.
        if (volumeView == null || volumeLabel == null || volumeValue == null || volumeSeek == null
            || imagesAlertsLayout == null || muteUntrustedView == null
            || imagesView == null || imagesLabel == null || imagesSpinner == null
            || alertsView == null || alertsLabel == null || alertsSpinner == null
            || textsView == null || textsLabel == null || textsSpinner == null) {
            destroy();
            throw new RuntimeException("can't init talk screen options menu");
        }

        volumeSeek.setVisibility(View.VISIBLE);
        // The bar spans 0 to 80 and maps to a volume of progress minus 40, so the volume runs from
        // -40 to 40 and the initial progress of 40 stands for 0.
        volumeSeek.setMax(120 - 40);
        volumeSeek.setProgress(40);

        if (muteUntrustedView != null) {
            muteUntrustedView.setOnClickListener(this);
            muteUntrustedView.setFocusable(true);
            muteUntrustedView.setClickable(true);
        }
    }

    private AlertTypeAdapter createSpinnerAdapter() {
        // Prefers the popup content's context and falls back to the application instance when
        // there is no content view.
        Context context = ((contentView != null) ? contentView.getContext() : null);
        if (context == null) {
            context = SeldezoBaseApplication.getInstance();
        }
        return new AlertTypeAdapter(context, R.layout.spinner_view_item);
    }

    private void setSpinnerSelection(Spinner spinner, int selection) {
        if (spinner != null) {
            // Clearing the listener keeps the programmatic setSelection from reaching
            // onItemSelected while it is applied. A SpinnerListenerRunnable for this spinner is
            // then queued with zero delay, so it runs after this call returns.
            spinner.setOnItemSelectedListener(null);
            spinner.setSelection(selection);
            TaskExecutor te = SeldezoBaseApplication.getInstance();
            te.submitDelayed(new SpinnerListenerRunnable(this, spinner), 0);
        }
    }

    @Override
    protected void handleOtherEvent(Event event) {
        Contact contact = item;
        if (contact == null) {
            return;
        }
        // Only event type 7 is handled, and only for a type 1 item. The event is cast to
        // StatusFilter, and the data reloads when the filter contains the shown contact.
        if (event.getType2() == 7 && contact.getType() == 1
            && ((StatusFilter)event).contains(contact)) {
            reload();
        }
    }

    @Override
    protected boolean isDropDown() {
        return false;
    }

    @Override
    protected boolean canShow() {
        // The popup may show only when loadData made at least one of the three sections visible.
        return (imagesAlertsLayout.getVisibility() == View.VISIBLE)
            || (volumeView.getVisibility() == View.VISIBLE)
            || (muteUntrustedView.getVisibility() == View.VISIBLE);
    }

    @Override
    public void destroy() {
        // Releases every view reference held here once the superclass has cleaned up.
        super.destroy();
        volumeView = null;
        volumeLabel = null;
        volumeValue = null;
        volumeSeek = null;
        imagesAlertsLayout = null;
        muteUntrustedView = null;
        imagesView = null;
        imagesLabel = null;
        imagesSpinner = null;
        alertsView = null;
        alertsLabel = null;
        alertsSpinner = null;
        textsView = null;
        textsLabel = null;
        textsSpinner = null;
    }

    @Override
    public void updateDescriptions() {
        super.updateDescriptions();

        if (contentView != null) {
            // Listeners are cleared before each adapter swap. The new adapters come from
            // createSpinnerAdapter, and loadData fills any spinner adapter whose count is below 1
            // with its choice titles.
            imagesSpinner.setOnItemSelectedListener(null);
            imagesSpinner.setAdapter(createSpinnerAdapter());
            alertsSpinner.setOnItemSelectedListener(null);
            alertsSpinner.setAdapter(createSpinnerAdapter());
            textsSpinner.setOnItemSelectedListener(null);
            textsSpinner.setAdapter(createSpinnerAdapter());
        }

        // An expanded popup reloads at once so the labels and spinners show the new text.
        if (isExpanded()) {
            reload();
        }
    }

    @Override
    protected boolean hasButtons() {
        // With the buttons hidden the answer is false whatever the item is.
        if (!buttonsVisible) {
            return false;
        }

        boolean res = false;

        Contact contact = getItem();
        if (contact != null) {
            int contactType = contact.getType();
            ClientCore client = SeldezoBaseApplication.getInstance().getClient();
            // The work queue contact is looked up only for type 1 items, and the advanced and
            // current users only for a ChannelWithSettings. Each is null otherwise, and all three
            // go to chooseContact.
            ChannelUser workQueueContact = (contactType == 1) ? client.getWorkQueue().getContactInfo() : null;
            ChannelUser advancedUser = (contact instanceof ChannelWithSettings) ? getAdvancedUser() : null;
            ChannelUser channelUser = (contact instanceof ChannelWithSettings) ? ((ChannelWithSettings)contact).getCurrentUser() : null;
            MessageEnvironment rosterController = App.getRoster();
            if (rosterController != null && !rosterController.isPaused()) {
                // With a roster present and not paused, a User always counts, and a channel counts
                // when chooseContact returns someone from the three candidates.
                res = (contact instanceof User) || ((contact instanceof ChannelWithSettings) && (chooseContact(workQueueContact, advancedUser, channelUser) != null));
            }
            // Failing that, a non-admin type 1 item still has buttons while the client is online.
            if (!res && !client.isCurrentUserAdmin() && contactType == 1) {
                res = client.isOnline();
            }
        }

        return res;
    }

    protected abstract ChannelUser getAdvancedUser();

    protected abstract void showToast(String text);

    public void onAlertSetFailed(Contact contact, int alert) {
        // A failure for a contact no longer shown, or after the content is gone, is dropped.
        // Otherwise the alert spinner returns to the old level without firing its listener, and a
        // toast is shown.
        if (contentView == null || contact != item) {
            return;
        }

        setSpinnerSelection(alertsSpinner, alertOptions.positionForValue(alert));
        Strings strings = App.getNetworkFactory();
        showToast(strings.getString("toast_set_channel_alert_failed"));
    }

    @Override
    protected void loadData() {
        if (contentView == null) {
            return;
        }

        // Each flag starts false and only the checks below set it, so a section stays hidden
        // unless a check enables it.
        boolean showVolume = false, showImages = false, showAlerts = false, showTexts = false, showNotify = false;

        ClientCore client = SeldezoBaseApplication.getInstance().getClient();

        boolean online = client.isOnline();
        ChannelWithSettings channel = null;

        if (item != null) {
            // Channel sections apply only to type 1 items for non-admin users, and they also need
            // the client online. channel stays null otherwise, and the mute, image, alert and text
            // sections below run only on flags set inside this branch.
            if (!client.isCurrentUserAdmin() && item.getType() == 1) {
                channel = (ChannelWithSettings)item;
                if (online) {
                    int status = channel.getStatus();
                    // The mute-untrusted row needs status 2, and both hasAnyUserFlag and
                    // isModeTwoOrThree must hold.
                    showNotify = ((status == 2) && channel.hasAnyUserFlag() && channel.isModeTwoOrThree());
                    ChannelInfo accountData = (ChannelInfo)channel.getChannelInfo();
                    // Without channel info the image and text spinners stay hidden, even when
                    // online.
                    if (accountData != null) {
                        showImages = (accountData.getImageMode() != 0);
                        showTexts = (accountData.getTextPermission() != 0);
                    }
                    showAlerts = true;
                }
            }
            ChannelUser advancedUser = getCurrentContact();
            // Volume applies to a User or to any item with a current contact. It is still hidden
            // while animated, or while the roster is missing or paused.
            boolean hasInfo = (item instanceof User) || (advancedUser != null);
            if (hasInfo) {
                MessageEnvironment rc = App.getRoster();
                showVolume = !animated && (rc != null) && !rc.isPaused();
                if (showVolume) {
                    // The level is read for the advanced user's name when one exists, else for the
                    // item's name.
                    int volumeLevel = rc.getUserPosition((advancedUser != null) ? advancedUser.getName() : item.getName());
                    Strings s = App.getNetworkFactory();
                    volumeLabel.setText((item != null) ? ((item instanceof ChannelWithSettings) ? getVolumeTitleFor(getCurrentContact()) : getVolumeTitle(item.getName())) : "");
                    volumeValue.setText(s.getString("profile_user_volume_db").replace("%value%", NumberFormat.getInstance().format(volumeLevel)));
                    SeekBar vs = volumeSeek;
                    // Shifts the level into seek bar units; a level of -10 gives progress 30, the
                    // inverse of the step in onProgressChanged.
                    volumeLevel += 40;
                    if (vs != null) {
                        vs.setOnSeekBarChangeListener(null); // remove listener while we set the value
                        vs.setProgress(volumeLevel);
                        // Same pattern as setSpinnerSelection: the listener is off while the
                        // progress is set, and a SeekBarListenerAttacher is queued with zero
                        // delay.
                        SeldezoBaseApplication.getInstance().submitDelayed(new SeekBarListenerAttacher(this, vs), 0);
                    }
                }
            }
        }
        volumeView.setVisibility(showVolume ? View.VISIBLE : View.GONE);

        if (showNotify) {
            CharSequence name = null;
            if (item instanceof ChannelWithSettings) {
                // The display name replaces %name% and is styled as a link, white on the dark
                // theme and black on the light one.
                String text = App.getNetworkFactory().getString("details_menu_mute_untrusted");
                name = ListViews.highlightSubstring(text, "%name%", ContactNames.getContactDisplayNameOrEmpty(item),
                    !App.theme.getLightTheme().getValue().booleanValue() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link);
            }
            Clickify.setMenuText(muteUntrustedView, (name != null) ? name : "");
            // The check state mirrors isFavorite2, the same flag onClick toggles.
            Clickify.updateMenuCheck(muteUntrustedView, true, channel.isFavorite2());
        }
        muteUntrustedView.setVisibility(showNotify ? View.VISIBLE : View.GONE);

        if (showImages) {
            imagesLabel.setText(ListViews.highlightSubstring(App.getNetworkFactory().getString("profile_channel_enable_images"), "%name%", ContactNames.getContactDisplayNameOrEmpty(item),
                !App.theme.getLightTheme().getValue().booleanValue() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link));
            AlertTypeAdapter a = null;
            SpinnerAdapter adapter = imagesSpinner.getAdapter();
            if (adapter instanceof AlertTypeAdapter) {
                a = (AlertTypeAdapter)adapter;
            }
            // The adapter is filled only when it is absent or empty, so repeated loads keep the
            // existing entries. The selection is then set to value 1 or 0 from getImagesEnabled.
            if (a == null || a.getCount() < 1) {
                if (a == null) {
                    a = createSpinnerAdapter();
                }
                int len = imageOptions.getCount();
                for (int i = 0; i < len; i++) {
                    a.addPair(imageOptions.getTitle(i), imageOptions.getDescription(i));
                }
                a.setDropDownViewResource(R.layout.spinner_drop_item);
                a.setTwoLine(true);
                imagesSpinner.setAdapter(a);
            }
            setSpinnerSelection(imagesSpinner, imageOptions.positionForValue((channel != null) && channel.getImagesEnabled() ? 1 : 0));
            ListViews.setLinearWeightAndWidth(imagesView, -1, 0);
        }
        imagesView.setVisibility(showImages ? View.VISIBLE : View.GONE);

        if (showAlerts) {
            alertsLabel.setText(ListViews.highlightSubstring(App.getNetworkFactory().getString("profile_channel_enable_alerts"), "%name%", ContactNames.getContactDisplayNameOrEmpty(item),
                !App.theme.getLightTheme().getValue().booleanValue() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link));
            // A negative level disables the spinner and shows an empty adapter; a level of -1 also
            // asks the client for the channel's alert on the client's executor.
            int alert = channel.getAlertLevel();
            alertsSpinner.setEnabled(alert >= 0);
            if (alert < 0) {
                alertsSpinner.setAdapter(createSpinnerAdapter());
                if (alert == -1) {
                    final String channelName = channel.getName();
                    client.execute(new Runnable() {
                        @Override
                        public void run() {
                            client.requestChannelAlert(channelName);
                        }
                    });
                }
            }
            else {
                AlertTypeAdapter a = null;
                SpinnerAdapter adapter = alertsSpinner.getAdapter();
                if (adapter instanceof AlertTypeAdapter) {
                    a = (AlertTypeAdapter)adapter;
                }
                // Same fill-once rule as the images spinner, using the alert choices.
                if (a == null || a.getCount() < 1) {
                    if (a == null) {
                        a = createSpinnerAdapter();
                    }
                    int len = alertOptions.getCount();
                    for (int i = 0; i < len; i++) {
                        a.addPair(alertOptions.getTitle(i), alertOptions.getDescription(i));
                    }
                    a.setDropDownViewResource(R.layout.spinner_drop_item);
                    a.setTwoLine(true);
                    alertsSpinner.setAdapter(a);
                }
                setSpinnerSelection(alertsSpinner, alertOptions.positionForValue(alert));
            }
            ListViews.setLinearWeightAndWidth(alertsView, -1, 0);
        }
        alertsView.setVisibility(showAlerts ? View.VISIBLE : View.GONE);

        if (showTexts) {
            textsLabel.setText(ListViews.highlightSubstring(App.getNetworkFactory().getString("profile_channel_enable_texts"), "%name%", ContactNames.getContactDisplayNameOrEmpty(item),
                !App.theme.getLightTheme().getValue().booleanValue() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link));
            AlertTypeAdapter a = null;
            SpinnerAdapter adapter = textsSpinner.getAdapter();
            if (adapter instanceof AlertTypeAdapter) {
                a = (AlertTypeAdapter)adapter;
            }
            if (a == null || a.getCount() < 1) {
                if (a == null) {
                    a = createSpinnerAdapter();
                }
                int len = textOptions.getCount();
                for (int i = 0; i < len; i++) {
                    a.addPair(textOptions.getTitle(i), textOptions.getDescription(i));
                }
                a.setDropDownViewResource(R.layout.spinner_drop_item);
                a.setTwoLine(true);
                textsSpinner.setAdapter(a);
            }
            // Texts select value 1 when the channel allows messages, else 0.
            setSpinnerSelection(textsSpinner, textOptions.positionForValue((channel != null) && channel.allowsMessages() ? 1 : 0));
            ListViews.setLinearWeightAndWidth(textsView, -1, 0);
        }
        textsView.setVisibility(showTexts ? View.VISIBLE : View.GONE);

        // The shared row is visible when any of its three spinners is.
        imagesAlertsLayout.setVisibility((showImages || showAlerts || showTexts) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        // The row's check is flipped at once, before the client call runs, and the client receives
        // the negated isFavorite2 value for this channel.
        if (view.getId() == R.id.mute_untrusted) {
            if (item != null && item.getType() == 1) {
                boolean trustedOnly = ((ChannelWithSettings)item).isFavorite2();
                Clickify.updateMenuCheck(muteUntrustedView, true, !trustedOnly);
                ClientCore client = SeldezoBaseApplication.getInstance().getClient();
                final String channelName = item.getName();
                final boolean value = !trustedOnly;
                client.execute(new Runnable() {
                    @Override
                    public void run() {
                        client.setMuteUntrusted(channelName, value);
                    }
                });
            }
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long id) {
        final Contact contact = item;

        // A negative position, no item or no content means nothing is sent.
        if (position < 0 || contact == null || contentView == null) {
            return;
        }

        ClientCore client = SeldezoBaseApplication.getInstance().getClient();

        if (contact instanceof ChannelWithSettings) {
            if (adapterView == imagesSpinner) {
                final boolean enable = imageOptions.valueAt(position) != 0;
                // A request is sent only when the chosen value differs from the channel's current
                // one, so reselecting the same entry does nothing.
                if (((ChannelWithSettings)contact).getImagesEnabled() != enable) {
                    final String channelName = contact.getName();
                    client.execute(new Runnable() {
                        @Override
                        public void run() {
                            client.setImagesEnabled(channelName, enable);
                        }
                    });
                }
            } else if (adapterView == alertsSpinner) {
                final int value = alertOptions.valueAt(position);
                // Negative alert values are never sent. The old level is captured so that the
                // failure runnable can put the spinner back through onAlertSetFailed, which checks
                // that the contact is still shown.
                if (value > -1) {
                    ChannelWithSettings channel = (ChannelWithSettings)contact;
                    if (channel.getAlertLevel() != value) {
                        final int oldAlert = channel.getAlertLevel();
                        final String channelName = contact.getName();
                        final TaskExecutor te = SeldezoBaseApplication.getInstance();
                        client.execute(new Runnable() {
                            @Override
                            public void run() {
                                client.setChannelAlert(channelName, value, te, null,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            onAlertSetFailed(contact, oldAlert);
                                        }
                                    });
                            }
                        });
                    }
                }
            } else if (adapterView == textsSpinner) {
                final boolean enable = textOptions.valueAt(position) != 0;
                if (((ChannelWithSettings)contact).allowsMessages() != enable) {
                    final String channelName = contact.getName();
                    client.execute(new Runnable() {
                        @Override
                        public void run() {
                            client.setTextsEnabled(channelName, enable);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (this.contentView == null) {
            return;
        }
        // Only the volume bar is handled. fromUser is not consulted, so any progress change
        // reaches here while the listener is attached.
        if (seekBar == this.volumeSeek) {
            if (item == null) {
                return;
            }
            ChannelUser advancedUser = getCurrentContact();
            if ((item instanceof User) || (advancedUser != null)) {
                ClientCore client = SeldezoBaseApplication.getInstance().getClient();
                Strings nf = App.getNetworkFactory();

                // Progress converts back to a volume by subtracting 40; for example, progress 55
                // gives 15, which is both shown and sent.
                int volume = progress - 40;
                volumeValue.setText(nf.getString("profile_user_volume_db").replace("%value%", NumberFormat.getInstance().format(volume)));

                String userName = item.getName();
                // Nothing is sent when the item has no name; otherwise the advanced user's name,
                // when present, replaces it as the target.
                if (userName != null) {
                    if (advancedUser != null) {
                        userName = advancedUser.getName();
                    }
                    client.setChannelVolume(userName, volume);
                }
            }
        }
    }
}
