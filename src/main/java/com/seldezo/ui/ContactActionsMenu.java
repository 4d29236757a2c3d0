/*
 * Builds and keeps current the action menu of a contact or channel popup. buildMenuActions works
 * out from the contact and client state which UserAction values apply. loadData then walks a fixed
 * sequence of actions and adds each one found in that list, reusing a cached view from
 * menuViewsByAction or creating one through Clickify, so the order on screen comes from loadData
 * and not from the list. The label helpers read the shared item, fallbackContact and extraContact
 * fields. Events and two observed settings trigger refresh, and destroy releases the observers and
 * the cached views.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ChannelRef;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.packet.AccountInfo;
import com.seldezo.client.core.packet.ContactName;
import com.seldezo.client.core.packet.StatusFilter;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.StringUtils;
import com.seldezo.ui.favorites.FavoritesFeatureImpl;

import app.text.TextBuilders;
import app.events.Event;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.roster.AdhocConversation;
import app.roster.UserAction;
import settings.SettingEntry;
import app.text2.Strings;
import app.device.TaskExecutor;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("UseSparseArrays")
public abstract class ContactActionsMenu extends PopupMenuBase {
    /**
     * Returns an empty string for any contact that is not a ChannelWithSettings, so callers can
     * always set the result as menu info.
     */
    public static CharSequence getVoteCountText(Contact contact) {
        if (contact instanceof ChannelWithSettings) {
            Strings s = AppGlobals.getNetworkFactory();
            int votes = ((ChannelWithSettings)contact).getVoteCount();
            // Zero and negative counts both give the no-votes text. For example, 0 or -2 votes
            // select "menu_rate_no_votes".
            if (votes < 1) {
                return s.getString("menu_rate_no_votes");
            }
            else if (votes == 1) {
                return s.getString("menu_rate_one_vote");
            }
            else {
                // Counts of 2 or more go through the locale's NumberFormat before replacing
                // %count%. For example, 1500 votes in a US locale becomes "1,500".
                return s.getString("menu_rate_many_votes").replace("%count%", NumberFormat.getInstance().format(votes));
            }
        }
        return "";
    }

    /**
     * Caches one view per action so later rebuilds reuse it. Ids changed on a view at creation,
     * such as the vote buttons or the time buttons, persist, and the update paths depend on
     * finding those new ids.
     */
    private final HashMap<UserAction, ViewGroup> menuViewsByAction = new HashMap<UserAction, ViewGroup>();
    private LinearLayout menuLayout;
    /**
     * Observer registration on the disable-contact-mute setting. It is held so destroy can reset
     * it.
     */
    private SettingEntry<Boolean> settingsSubscription;
    /**
     * Observer registration on the send-location setting. That setting also gates SEND_LOCATION in
     * buildMenuActions, so a change must trigger an update.
     */
    private SettingEntry<Boolean> optionsSubscription;

    public ContactActionsMenu(View content, View popup, ImageButton button) {
        super(content, popup, button);
        // With a null popup, no layout or observers are set up, and menuLayout stays null. canShow
        // then returns false.
        if (popup != null) {
            menuLayout = (LinearLayout)popup.findViewById(R.id.menu);
            scrollView = (ScrollViewEx)popup.findViewById(R.id.scroll);
            if (menuLayout == null || scrollView == null) {
                // destroy runs before the throw so that the base class and any state set so far
                // are released even though construction fails.
                destroy();
                String msg = "can't init talk screen actions menu";
                throw new RuntimeException(msg);
            }
            TaskExecutor uiWorker = AppGlobals.getUiRunner();
            // One deferred task serves both setting observers. A change to either setting
            // schedules an update through the UI runner rather than running it in the observer
            // callback.
            DeferredCallbackTask update = new DeferredCallbackTask(this, uiWorker);

            settingsSubscription = AppGlobals.getConfig().getDisableContactMute();
            settingsSubscription.addObserver(update);
            optionsSubscription = AppGlobals.getConfig().getEnableSendLocation();
            optionsSubscription.addObserver(update);
        }
    }

    @Override
    public void destroy() {
        super.destroy();

        menuLayout = null;
        // Dropping the cached views lets the layout and its children be collected once this menu
        // is discarded.
        menuViewsByAction.clear();
        // Each subscription is reset once and then nulled, so a second destroy call skips it.
        if (settingsSubscription != null) {
            settingsSubscription.reset();
            settingsSubscription = null;
        }

        if (optionsSubscription != null) {
            optionsSubscription.reset();
            optionsSubscription = null;
        }
    }

    @Override
    public void updateDescriptions() {
        super.updateDescriptions();

        if (menuLayout != null) {
            // Cached views are discarded and not just relabelled. Content descriptions and extra
            // buttons (time, vote) are only set when a view is created, so only new views pick up
            // the new descriptions.
            menuLayout.removeAllViews();
            menuViewsByAction.clear();
        }

        // A collapsed menu is not rebuilt now. The cleared cache is filled on the next loadData.
        if (isExpanded()) {
            refresh();
        }
    }

    @Override
    protected void onStateChanged() {
        refresh();
    }

    @Override
    protected void loadData() {
        // Most items use the default style. Only the vote buttons switch to GREEN or RED to show
        // the contact's own vote.
        final IconStyle iconStyle = IconStyle.DEFAULT;

        // Without content there is nothing to show.
        if (contentView == null) {
            return;
        }

        // save focus unless going to collapsed mode
        View focused = null;
        // Counts only focusable children, so the position still makes sense after the rebuild when
        // the views may be different objects.
        int focusedIndexAfterRebuild = -1;
        if (isExpanded()) {
            int count = menuLayout.getChildCount();
            int index = 0;

            for (int i = 0; i < count; i++) {
                View child = menuLayout.getChildAt(i);
                if (!child.isFocusable()) {
                    continue;
                }
                if (child.isFocused()) {
                    focused = child;
                    focusedIndexAfterRebuild = index;
                }
                index++;
            }
        }
        else {
            // When collapsed, the scroll position is reset so that the next expansion starts at
            // the top.
            scrollView.scrollTo(0, 0);
        }

        // rebuild menu
        List<UserAction> actions = buildMenuActions(item, mainContact, contactName, secondaryContact, fallbackContact, extraContact != null ? extraContact.getFile() : null);
        // All views are detached but kept in menuViewsByAction. The blocks below re-add only the
        // actions that are in the new list, in their fixed order.
        menuLayout.removeAllViews();

        final UserAction SEND_ALERT = UserAction.SEND_ALERT;
        if (actions.contains(SEND_ALERT)) {
            ViewGroup button = menuViewsByAction.get(SEND_ALERT);
            if (button == null) {
                // The view id is the one passed here, so the click handler set as this can tell
                // items apart by id.
                button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_send_alert, "ic_alert_message", iconStyle, false, false,
                        AppGlobals.getNetworkFactory().getString("details_menu_send_alert"), this);
                menuViewsByAction.put(SEND_ALERT, button);
            }
            else {
                Clickify.setMenuText(button, AppGlobals.getNetworkFactory().getString("details_menu_send_alert"));
            }

            // addMenuItem applies Clickify.updateMenuCheck before adding, and returns early on a
            // null view.
            addMenuItem(button, false, false);
        }

        final UserAction SEND_LOCATION = UserAction.SEND_LOCATION;
        if (actions.contains(SEND_LOCATION)) {
            ViewGroup button = menuViewsByAction.get(SEND_LOCATION);
            if (button == null) {
                // The label embeds the display name of the current item, so it is recomputed on
                // every rebuild, not only at creation.
                button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_send_location, "ic_location", iconStyle, false, false, sendLocationLabel(), this);
                menuViewsByAction.put(SEND_LOCATION, button);
            }
            else {
                Clickify.setMenuText(button, sendLocationLabel());
            }

            addMenuItem(button, false, false);
        }

        final UserAction RENAME = UserAction.RENAME;
        if (actions.contains(RENAME)) {
            ViewGroup button = menuViewsByAction.get(RENAME);
            if (button == null) {
                button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_rename, "ic_edit", iconStyle, false, false,
                    renameLabel(item), this);
                menuViewsByAction.put(RENAME, button);
            } else {
                Clickify.setMenuText(button, renameLabel(item));
            }

            addMenuItem(button, false, false);
        }

        final UserAction INVITE = UserAction.INVITE;
        if (actions.contains(INVITE)) {
            ViewGroup button = menuViewsByAction.get(INVITE);
            if (button == null) {
                button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_invite, "ic_add_user", iconStyle, false, false,
                    inviteLabel(item), this);
                menuViewsByAction.put(INVITE, button);
            } else {
                Clickify.setMenuText(button, inviteLabel(item));
            }

            addMenuItem(button, false, false);
        }

        final UserAction MUTE = UserAction.MUTE;
        if (actions.contains(MUTE)) {
            ViewGroup button = menuViewsByAction.get(MUTE);
            if (button == null) {
                // The icon follows the item's muted state. On reuse both the text and the icon are
                // refreshed, because mute can toggle while the view stays cached.
                button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_mute, item != null && item.isMuted() ? "ic_speaker_audio" : "ic_mute_contact", iconStyle,
                        false, false, muteLabel(), this);
                menuViewsByAction.put(MUTE, button);
            }
            else {
                Clickify.setMenuText(button, muteLabel());
                // This is the same choice as at creation, inverted. A null or unmuted item gives
                // the mute icon.
                Clickify.setMenuIcon(button, item == null || !item.isMuted() ? "ic_mute_contact" : "ic_speaker_audio");
            }

            addMenuItem(button, false, false);
        }

        final UserAction MUTE_SENDER = UserAction.MUTE_SENDER;
        if (actions.contains(MUTE_SENDER)) {
            ViewGroup button = menuViewsByAction.get(MUTE_SENDER);
            if (button == null) {
                // Icon and label both come from the user chosen by pickContact, so both are
                // refreshed on reuse.
                button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_mute_channel_sender, muteSenderIconName(), iconStyle, false, false,
                        muteSenderLabel(), this);
                menuViewsByAction.put(MUTE_SENDER, button);
            }
            else {
                Clickify.setMenuText(button, muteSenderLabel());
                Clickify.setMenuIcon(button, muteSenderIconName());
            }

            addMenuItem(button, false, false);
        }

        final UserAction TRUST = UserAction.TRUST;
        if (actions.contains(TRUST)) {
            ViewGroup button = menuViewsByAction.get(TRUST);
            if (button == null) {
                button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_add_trust, "ic_trust_user", iconStyle, false, false,
                        AppGlobals.getNetworkFactory().getString("menu_add_trusted"), this);
                menuViewsByAction.put(TRUST, button);
            }
            else {
                Clickify.setMenuText(button, AppGlobals.getNetworkFactory().getString("menu_add_trusted"));
            }

            addMenuItem(button, false, false);
        }

        final UserAction BLOCK = UserAction.BLOCK;
        if (actions.contains(BLOCK)) {
            ViewGroup button = menuViewsByAction.get(BLOCK);
            if (button == null) {
                button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_block, "ic_block_user", iconStyle, false, false,
                    AppGlobals.getNetworkFactory().getString("menu_block_user"), this);
                menuViewsByAction.put(BLOCK, button);
                // BLOCK carries a second clock button next to the main item. Its separator and
                // button are shown and given their own id and listener once at creation, and reuse
                // only changes the main text.
                button.findViewById(R.id.menu_separator1).setVisibility(View.VISIBLE);
                ImageButton menuButton = (ImageButton)button.findViewById(R.id.menu_button1);
                menuButton.setVisibility(View.VISIBLE);
                // After this id change, the view can no longer be found under R.id.menu_button1.
                menuButton.setId(R.id.details_menu_block_time);
                IconHelper.setIcon(menuButton, "ic_clock");
                menuButton.setOnClickListener(this);
                menuButton.setContentDescription(AppGlobals.getNetworkFactory().getString("block_temp"));
            } else {
                Clickify.setMenuText(button, AppGlobals.getNetworkFactory().getString("menu_block_user"));
            }

            addMenuItem(button, false, false);
        }

        final UserAction GAG = UserAction.GAG;
        if (actions.contains(GAG)) {
            ViewGroup button = menuViewsByAction.get(GAG);
            if (button == null) {
                button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_gag, "ic_gag_user", iconStyle, false, false,
                    AppGlobals.getNetworkFactory().getString("menu_gag_user"), this);
                menuViewsByAction.put(GAG, button);
                // GAG uses the same second clock button layout as BLOCK, with its own id so clicks
                // are distinguished.
                button.findViewById(R.id.menu_separator1).setVisibility(View.VISIBLE);
                ImageButton menuButton = (ImageButton)button.findViewById(R.id.menu_button1);
                menuButton.setVisibility(View.VISIBLE);
                menuButton.setId(R.id.details_menu_gag_time);
                IconHelper.setIcon(menuButton, "ic_clock");
                menuButton.setOnClickListener(this);
                menuButton.setContentDescription(AppGlobals.getNetworkFactory().getString("gag_temp"));
            } else {
                Clickify.setMenuText(button, AppGlobals.getNetworkFactory().getString("menu_gag_user"));
            }

            addMenuItem(button, false, false);
        }

        final UserAction UNGAG = UserAction.UNGAG;
        if (actions.contains(UNGAG)) {
            ViewGroup button = menuViewsByAction.get(UNGAG);
            if (button == null) {
                button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_ungag, "ic_ungag_user", iconStyle, false, false,
                        AppGlobals.getNetworkFactory().getString("menu_ungag_user"), this);
                menuViewsByAction.put(UNGAG, button);
            }
            else {
                Clickify.setMenuText(button, AppGlobals.getNetworkFactory().getString("menu_ungag_user"));
            }

            addMenuItem(button, false, false);
        }

        final UserAction KICK = UserAction.KICK;
        if (actions.contains(KICK)) {
            ViewGroup button = menuViewsByAction.get(KICK);
            if (button == null) {
                button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_kick, "ic_kick_user", iconStyle, false, false,
                    AppGlobals.getNetworkFactory().getString("menu_kick_user"), this);
                menuViewsByAction.put(KICK, button);
            } else {
                Clickify.setMenuText(button, AppGlobals.getNetworkFactory().getString("menu_kick_user"));
            }

            addMenuItem(button, false, false);
        }

        final UserAction DISCONNECT = UserAction.DISCONNECT;
        if (actions.contains(DISCONNECT)) {
            ViewGroup button = menuViewsByAction.get(DISCONNECT);
            if (button == null) {
                button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_disconnect, "ic_cancel", iconStyle, false, false,
                        AppGlobals.getNetworkFactory().getString("details_menu_disconnect"), this);
                menuViewsByAction.put(DISCONNECT, button);
            }
            else {
                Clickify.setMenuText(button, AppGlobals.getNetworkFactory().getString("details_menu_disconnect"));
            }

            addMenuItem(button, false, false);
        }

        final UserAction RATE_LAST = UserAction.RATE_LAST;
        if (actions.contains(RATE_LAST)) {
            // The button stays null unless the item is a ChannelWithSettings and extraContact is
            // set. In that case addMenuItem below adds nothing, even though RATE_LAST is in the
            // list.
            ViewGroup button = null;
            if (item instanceof ChannelWithSettings && (extraContact != null)) {
                button = menuViewsByAction.get(RATE_LAST);
                ImageButton upButton = null;
                ImageButton downButton = null;
                if (button == null) {
                    // The main row gets id -1 and no listener. Only the two thumb buttons react to
                    // clicks.
                    button = Clickify.createMenuItem(menuLayout.getContext(), -1, "ic_rate_user", iconStyle, false, false, rateLastLabel(), null);
                    menuViewsByAction.put(RATE_LAST, button);
                    Clickify.setMenuInfo(button, getVoteCountText(item));
                    button.findViewById(R.id.menu_separator1).setVisibility(View.VISIBLE);
                    button.findViewById(R.id.menu_separator2).setVisibility(View.VISIBLE);
                    upButton = (ImageButton)button.findViewById(R.id.menu_button1);
                    downButton = (ImageButton)button.findViewById(R.id.menu_button2);
                    upButton.setVisibility(View.VISIBLE);
                    downButton.setVisibility(View.VISIBLE);
                    // The thumb buttons take new ids at creation, which is why the reuse branch
                    // looks them up by R.id.menu_vote_up and R.id.menu_vote_down instead of the
                    // generic ids.
                    upButton.setId(R.id.menu_vote_up);
                    downButton.setId(R.id.menu_vote_down);
                    upButton.setOnClickListener(this);
                    downButton.setOnClickListener(this);
                    upButton.setContentDescription(AppGlobals.getNetworkFactory().getString("button_vote_up"));
                    downButton.setContentDescription(AppGlobals.getNetworkFactory().getString("button_vote_down"));
                }
                else {
                    upButton = (ImageButton)button.findViewById(R.id.menu_vote_up);
                    downButton = (ImageButton) button.findViewById(R.id.menu_vote_down);
                        Clickify.setMenuText(button, rateLastLabel());
                    Clickify.setMenuInfo(button, getVoteCountText(item));
                }

                int voteCount = ((ChannelWithSettings)item).getVoteCount();
                // getUnreadCount on extraContact is read as this user's own vote: positive,
                // negative or zero.
                int contactVote = extraContact.getUnreadCount();
                // Both buttons are enabled unless the user has no vote and the channel's count is
                // not above zero. For example, vote 0 and count 0 disables both, while vote -1 and
                // count 0 keeps both enabled.
                upButton.setEnabled((contactVote != 0) || (voteCount > 0));
                downButton.setEnabled((contactVote != 0) || (voteCount > 0));
                // The up icon turns GREEN only for a positive own vote, and the down icon turns
                // RED only for a negative one. For example, a vote of 1 gives a green up icon and
                // a default down icon.
                IconHelper.setStyledIcon(upButton, "ic_thumb_up", (contactVote < 1) ? iconStyle : IconStyle.GREEN);
                IconHelper.setStyledIcon(downButton, "ic_thumb_down", (contactVote > -1) ? iconStyle : IconStyle.RED);
                upButton.setClickable((contactVote != 0) || (voteCount > 0));
                downButton.setClickable((contactVote != 0) || (voteCount > 0));
            }

            addMenuItem(button, false, false);
        }

        final UserAction TRUST_LAST = UserAction.TRUST_LAST;
        if (actions.contains(TRUST_LAST)) {
            ViewGroup button = menuViewsByAction.get(TRUST_LAST);
            if (button == null) {
                button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_trust_last, "ic_trust_user", iconStyle, false, false,
                    trustLastLabel(), this);
                menuViewsByAction.put(TRUST_LAST, button);
            } else {
                Clickify.setMenuText(button, trustLastLabel());
            }

            addMenuItem(button, false, false);
        }

        final UserAction BLOCK_LAST = UserAction.BLOCK_LAST;
        if (actions.contains(BLOCK_LAST)) {
            ViewGroup button = menuViewsByAction.get(BLOCK_LAST);
            if (button == null) {
                button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_block_last, "ic_block_user", iconStyle, false, false,
                        blockLastLabel(), this);
                menuViewsByAction.put(BLOCK_LAST, button);
                // BLOCK_LAST mirrors BLOCK but targets fallbackContact and uses its own
                // time-button id.
                button.findViewById(R.id.menu_separator1).setVisibility(View.VISIBLE);
                ImageButton menuButton = (ImageButton)button.findViewById(R.id.menu_button1);
                menuButton.setVisibility(View.VISIBLE);
                menuButton.setId(R.id.details_menu_block_time_last);
                IconHelper.setIcon(menuButton, "ic_clock");
                menuButton.setOnClickListener(this);
                menuButton.setContentDescription(AppGlobals.getNetworkFactory().getString("block_temp"));
            }
            else {
                Clickify.setMenuText(button, blockLastLabel());
            }

            addMenuItem(button, false, false);
        }

        final UserAction GAG_LAST = UserAction.GAG_LAST;
        if (actions.contains(GAG_LAST)) {
            ViewGroup button = menuViewsByAction.get(GAG_LAST);
            if (button == null) {
                // GAG_LAST mirrors GAG for fallbackContact, with a separate time-button id.
                button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_gag_last, "ic_gag_user", iconStyle, false, false,
                        gagLastLabel(), this);
                menuViewsByAction.put(GAG_LAST, button);
                button.findViewById(R.id.menu_separator1).setVisibility(View.VISIBLE);
                ImageButton menuButton = (ImageButton)button.findViewById(R.id.menu_button1);
                menuButton.setVisibility(View.VISIBLE);
                menuButton.setId(R.id.details_menu_gag_time_last);
                IconHelper.setIcon(menuButton, "ic_clock");
                menuButton.setOnClickListener(this);
                menuButton.setContentDescription(AppGlobals.getNetworkFactory().getString("gag_temp"));
            }
            else {
                Clickify.setMenuText(button, gagLastLabel());
            }

            addMenuItem(button, false, false);
        }

        final UserAction UNGAG_LAST = UserAction.UNGAG_LAST;
        if (actions.contains(UNGAG_LAST)) {
            ViewGroup button = menuViewsByAction.get(UNGAG_LAST);
            if (button == null) {
                button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_ungag_last, "ic_ungag_user", iconStyle, false, false,
                        ungagLastLabel(), this);
                menuViewsByAction.put(UNGAG_LAST, button);
            }
            else {
                Clickify.setMenuText(button, ungagLastLabel());
            }

                addMenuItem(button, false, false);
        }

        final UserAction KICK_LAST = UserAction.KICK_LAST;
        if (actions.contains(KICK_LAST)) {
            ViewGroup button = menuViewsByAction.get(KICK_LAST);
            if (button == null) {
                button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_kick_last, "ic_kick_user", iconStyle, false, false,
                        kickLastLabel(), this);
                menuViewsByAction.put(KICK_LAST, button);
            }
            else {
                Clickify.setMenuText(button, kickLastLabel());
            }

            addMenuItem(button, false, false);
        }

        final UserAction LEAVE = UserAction.LEAVE;
        if (actions.contains(LEAVE)) {
            ViewGroup button = menuViewsByAction.get(LEAVE);
            if (button == null) {
                button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_leave, "ic_delete", iconStyle, false, false,
                    AppGlobals.getNetworkFactory().getString("menu_leave_adhoc"), this);
                menuViewsByAction.put(LEAVE, button);
            } else {
                Clickify.setMenuText(button, AppGlobals.getNetworkFactory().getString("menu_leave_adhoc"));
            }

            addMenuItem(button, false, false);
        }

        // With the favorites feature off, FAVORITE and UNFAVORITE are skipped here even if
        // buildMenuActions listed them.
        if (FavoritesFeatureImpl.instance.isEnabled()) {
            final UserAction FAVORITE = UserAction.FAVORITE;
            if (actions.contains(FAVORITE)) {
                ViewGroup button = menuViewsByAction.get(FAVORITE);
                if (button == null) {
                    button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_favorite, "ic_favorite", iconStyle, false, false,
                            AppGlobals.getNetworkFactory().getString("details_menu_favorite"), this);
                    menuViewsByAction.put(FAVORITE, button);
                }
                else {
                    Clickify.setMenuText(button, AppGlobals.getNetworkFactory().getString("details_menu_favorite"));
                }

                addMenuItem(button, false, false);
            }

            final UserAction UNFAVORITE = UserAction.UNFAVORITE;
            if (actions.contains(UNFAVORITE)) {
                ViewGroup button = menuViewsByAction.get(UNFAVORITE);
                if (button == null) {
                    button = Clickify.createMenuItem(menuLayout.getContext(), R.id.details_menu_unfavorite, "ic_unfavorite", iconStyle, false, false,
                            AppGlobals.getNetworkFactory().getString("details_menu_unfavorite"), this);
                    menuViewsByAction.put(UNFAVORITE, button);
                }
                else {
                    Clickify.setMenuText(button, AppGlobals.getNetworkFactory().getString("details_menu_unfavorite"));
                }

                addMenuItem(button, false, false);
            }
        }

        // DEFAULT_CONTACT is handled last, so it is always the bottom item.
        final UserAction DEFAULT_CONTACT = UserAction.DEFAULT_CONTACT;
        if (actions.contains(DEFAULT_CONTACT)) {
            Contact c = getItem();
            boolean isDefaultContact = (c != null) && c.isSelectedFlag();
            // The view id switches between set and clear, so one cached view serves both actions
            // and the click handler reads the current one from the id.
            int buttonId = isDefaultContact ? R.id.details_menu_clear_default_contact : R.id.details_menu_set_default_contact;
            String caption = AppGlobals.getNetworkFactory().getString(isDefaultContact ? "menu_clear_default_contact" : "menu_set_default_contact");
            String iconId = isDefaultContact ? "ic_default_remove" : "ic_default_set";

            ViewGroup button = menuViewsByAction.get(DEFAULT_CONTACT);
            if (button == null) {
                button = Clickify.createMenuItem(menuLayout.getContext(), buttonId, iconId, iconStyle, false, false, caption, this);
                menuViewsByAction.put(DEFAULT_CONTACT, button);
            }
            else {
                // The id, icon and caption are all reapplied on reuse because the selected flag
                // can change between rebuilds.
                button.setId(buttonId);
                Clickify.setMenuIcon(button, iconId);
                Clickify.setMenuText(button, caption);
            }

            addMenuItem(button, false, false);
        }

        // restore focus unless collapsed mode
        if (focused != null) {
            int focusedTargetId = focused.getId();
            View foundTarget = menuLayout.findViewById(focusedTargetId);
            // The focused view is found again under its own id only when it was reused and
            // re-added. Otherwise focus moves by position.
            if (foundTarget == focused) {
                focused.requestFocus();
            }
            else {
                int count = menuLayout.getChildCount();
                int index = 0;
                for (int i = 0; i < count; i++) {
                    View child = menuLayout.getChildAt(i);
                    if (!child.isFocusable()) {
                        continue;
                    }
                    // Focus goes to the focusable child at the saved position. If the list became
                    // shorter, the walk stops at the last child. For example, with saved position
                    // 3 and only two focusable items whose last child is focusable, that last
                    // child gets focus.
                    if ((index == focusedIndexAfterRebuild) || (i == count - 1)) {
                        child.requestFocus();
                        break;
                    }
                    index++;
                }
            }
        }

    }

    @Override
    protected Drawable getIcon(boolean expanded) {
        // The collapse icon is shown when expanded and the expand icon when collapsed.
        Drawable d = expanded ? IconHelper.loadDrawable("ic_collapse") : IconHelper.loadDrawable("ic_expand");
        if (d != null) {
            // A Drawable's bounds start out empty, so they are set to the intrinsic size to let it
            // be drawn when used as a compound drawable.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        }
        return d;
    }

    @Override
    protected void handleOtherEvent(Event msg) {
        // Events are ignored while no item is bound.
        Contact contactRef = item;
        if (contactRef == null) {
            return;
        }

        SeldezoBaseApplication.getInstance();
        ClientCore client = SeldezoClientHelper.getClient();
        boolean update = false;
        // Most cases only set update, so refresh runs at most once per event, after the switch.
        switch (msg.getType2()) {
            case 103:
                // The payload is cast to ChannelWithSettings, and a refresh follows only when it
                // matches the bound item.
                update = contactRef.matchesChannel(((ChannelWithSettings)msg.getPayload()));
                break;
            case 69:
                // Collapsing, clearing the cached views and expanding again forces every item to
                // be recreated, not merely relabelled.
                setExpanded(false, false, false);
                if (menuLayout != null) {
                    menuLayout.removeAllViews();
                    menuViewsByAction.clear();
                }
                setExpanded(true, false, false);
                break;
            case 50:
                // The event itself is cast to ContactName. A refresh follows only for a type-1
                // item whose user list contains that name. The cast to ChannelWithSettings relies
                // on type-1 items being channels.
                if ((contactRef.getType() == 1) && ((ChannelWithSettings)contactRef).getUserList().findUser(((ContactName)msg).getName()) != null) {
                    update = true;
                }
                break;
            case 7:
                if ((contactRef.getType() == 1) && !client.isLimitedMode()) {
                    update = true;
                }
                // The event is cast to StatusFilter. Either condition alone is enough to refresh.
                if (((StatusFilter)msg).contains(contactRef)) {
                    update = true;
                }
                break;
            case 85:
                AccountInfo info = (AccountInfo)msg;
                if ((contactRef.getType() == 1) && Contact.namesEqual(info.getLogin(), contactRef.getName())) {
                    // The event is cast to AccountInfo. It applies only when its login matches the
                    // name of the type-1 item and its id is 1. The value from getPassword is
                    // compared against the user names.
                    if (info.getId() == 1) {
                        ChannelUser main = mainContact;
                        if ((main != null) && (main.isSameName(info.getPassword()))) {
                            // A match with mainContact collapses the menu instead of refreshing
                            // it.
                            setExpanded(false, true, false);
                        }
                        else {
                            main = fallbackContact;
                            if ((main != null) && main.isSameName(info.getPassword())) {
                                // A match with fallbackContact clears it, so the *_LAST actions
                                // disappear on refresh and their labels become empty.
                                fallbackContact = null;
                                update = true;
                            }
                        }
                    }
                }
                break;
        }

        if (update) {
            refresh();
        }
    }

    @Override
    protected boolean canShow() {
        // The menu can be shown only when the layout exists and at least one item was added.
        return (menuLayout == null) ? false : (menuLayout.getChildCount() > 0);
    }

    @Override
    protected boolean hasButtons() {
        // The button flag is checked before any action building, so hidden buttons skip the client
        // lookups.
        if (!buttonsVisible) {
            return false;
        }
        
        Contact contactRef = getItem();
        if (contactRef == null) {
            return false;
        }

        SeldezoBaseApplication.getInstance();
        ClientCore client = SeldezoClientHelper.getClient();

        // These locals shadow the inherited fields of the same names. The inputs are recomputed
        // from live client state instead of the values last stored for loadData.
        ChannelUser mainContact = null;
        String contactName = null;
        ChannelUser extraContact = null;
        ChannelUser secondaryContact = null;
        ChannelUser fallbackContact = null;
        if (contactRef instanceof ChannelWithSettings) {
            if (contactRef.getType() == 1) {
                ChannelRef ch = client.getWorkQueue();
                contactName = StringUtils.toLowerCaseNormalized(ch.getTitle());
                mainContact = ch.getContactInfo();
                // The extra and fallback users are only looked up when the work queue has neither
                // a title nor contact info. This matches the condition buildMenuActions uses for
                // the *_LAST and RATE_LAST actions.
                if ((contactName == null) && (mainContact == null)) {
                    extraContact = ((ChannelWithSettings)contactRef).getActiveStream() != null ? ((ChannelWithSettings)contactRef).getActiveStream().getFile() : null;
                }
            }
            // The current user is read for every ChannelWithSettings, whatever its type.
            secondaryContact = ((ChannelWithSettings)contactRef).getCurrentUser();
            if ((contactName == null) && (mainContact == null)) {
                fallbackContact = ((ChannelWithSettings)contactRef).getCurrentSpeaker();
            }
        }
        List<UserAction> actions = buildMenuActions(contactRef, mainContact, contactName, secondaryContact, fallbackContact, extraContact);
        // True when at least one action would be listed, whether or not its view exists yet.
        return !actions.isEmpty();
    }

    private void addMenuItem(ViewGroup button, boolean async, boolean focused) {
        if (button == null) {
            return;
        }

        // updateMenuCheck runs before the view is added. Callers pass a null button when an action
        // should be skipped.
        Clickify.updateMenuCheck(button, async, focused);
        menuLayout.addView(button);
    }

    private static List<UserAction> buildMenuActions(Contact contact, ChannelUser mainContact, String contactName,
            ChannelUser secondaryContact, ChannelUser fallbackContact, ChannelUser extraContact) {
        final UserAction INVITE = UserAction.INVITE;
        final UserAction SEND_LOCATION = UserAction.SEND_LOCATION;
        final UserAction SEND_ALERT = UserAction.SEND_ALERT;
        final UserAction RENAME = UserAction.RENAME;

        // The list only marks which actions apply. Display order is set by loadData, which checks
        // it with contains.
        List<UserAction> actions = new ArrayList<UserAction>();

        ClientCore client = AppGlobals.getClient();
        // A missing client, a null contact or a deleted contact yields an empty list, which
        // hasButtons reports as no buttons.
        if ((client == null) || (contact == null) || contact.isDeleted()) {
            return actions;
        }

        int contactType = contact.getType();
        int status = contact.getStatus();

        // favorites
        if (client.isSignedIn()) {
            // The favorite actions are decided only for signed-in clients, and the two are
            // mutually exclusive.
            if (FavoritesFeatureImpl.instance.canAdd(contact)) {
                if (contact.isFavorite()) {
                    actions.add(UserAction.UNFAVORITE);
                }
                else {
                    actions.add(UserAction.FAVORITE);
                }
            }
        }

        // rename
        if (contactType == 0) {
            if (client.isSignedIn()) {
                if (!client.isLimitedMode() && contact.canRename()) {
                    actions.add(RENAME);
                }
                // The signed-in check repeats the one in the enclosing block, so it always holds
                // here.
                if (client.isSignedIn() && !contact.isBlocked() && contact.isStatusOnline()
                        && client.canInvite() && contact.isSupported()) {
                    actions.add(INVITE);
                }
            }
        }
        else if ((contactType == 1) || (contactType == 3) || (contactType == 4)) {
            if ((client.isSignedIn()) && (contactType == 1) && !client.isLimitedMode()) {
                actions.add(RENAME);
            }
            // Everything below, except LEAVE, needs status 2. Types 1, 3 and 4 with any other
            // status get no channel actions here.
            if (status == 2) {
                // MUTE_SENDER needs muting enabled and a user resolved by pickContact from the
                // contact, mainContact and secondaryContact.
                if (!client.isMutingDisabled()
                    && (PopupMenuBase.pickContact(contact, mainContact, secondaryContact) != null)) {
                    actions.add(UserAction.MUTE_SENDER);
                }
                if (client.isSignedIn()) {
                    if (contactType == 4) {
                        actions.add(RENAME);
                    }
                    if (contactType == 4) {
                        actions.add(INVITE);
                    }
                    else if ((contactType == 1) && !client.isLimitedMode()) {
                        if ((contactName == null) && (mainContact == null)) {
                            actions.add(INVITE);
                        }
                    }
                }
                // This cast relies on contacts of types 1, 3 and 4 with status 2 being
                // ChannelWithSettings. Otherwise it throws a ClassCastException.
                ChannelWithSettings channel = (ChannelWithSettings)contact;
                // In limited mode, only SEND_ALERT can be added in this part, and only when the
                // channel is not listen-only and has alerts enabled.
                if (client.isLimitedMode()) {
                    if (!channel.isListenOnly() && channel.isAlertsEnabled()) {
                        actions.add(SEND_ALERT);
                    }
                }
                else if ((contactName == null) && (mainContact == null)) {
                    if (contactType == 1) {
                        if (channel.isAlertsEnabled()) {
                            actions.add(SEND_ALERT);
                        }
                        // Moderation of fallbackContact needs a non-admin user and a channel that
                        // allows moderation. TRUST_LAST is added only in trusted-only channels for
                        // users not yet trusted.
                        if ((fallbackContact != null) && !fallbackContact.isAdmin() && channel.canModerate()) {
                            if (channel.isTrustedOnly() && !fallbackContact.isTrusted()) {
                                actions.add(UserAction.TRUST_LAST);
                            }
                            actions.add(UserAction.BLOCK_LAST);
                            actions.add(UserAction.KICK_LAST);
                            // Exactly one of UNGAG_LAST and GAG_LAST is added, based on the
                            // channel's muted-user list.
                            if (channel.isMutedUser(fallbackContact.getName())) {
                                actions.add(UserAction.UNGAG_LAST);
                            }
                            else {
                                actions.add(UserAction.GAG_LAST);
                            }
                        }
                    }
                    else if (contactType == 4) {
                        actions.add(SEND_ALERT);
                    }
                    // RATE_LAST is added whenever extraContact exists and rating is enabled, for
                    // any of the types in this branch.
                    if ((extraContact != null) && channel.isRatingEnabled()) {
                        actions.add(UserAction.RATE_LAST);
                    }
                }
                else {
                    // DISCONNECT is always offered when contactName or mainContact is set, even
                    // when the moderation actions are not.
                    actions.add(UserAction.DISCONNECT);
                    if ((mainContact != null) && channel.canModerate() && !mainContact.isAdmin()) {
                        if (channel.isTrustedOnly() && !mainContact.isTrusted()) {
                            actions.add(UserAction.TRUST);
                        }
                        actions.add(UserAction.BLOCK);
                        actions.add(UserAction.KICK);
                        if (mainContact.isMuted()) {
                            actions.add(UserAction.UNGAG);
                        }
                        else {
                            actions.add(UserAction.GAG);
                        }
                    }
                }
            }
            else {
                // Outside status 2, only type 4 with status 0 offers LEAVE.
                if ((status == 0) && (contactType == 4)) {
                    actions.add(UserAction.LEAVE);
                }
            }
        }

        // MUTE is added only when muting is enabled, the menu is not focused on a particular user,
        // and the client's contact list contains this contact.
        if (!client.isMutingDisabled()
            && (contactName == null) && (mainContact == null)
            && (client.getContacts().find(contact) != null)) {
            actions.add(UserAction.MUTE);
        }

        // SEND_LOCATION depends on the setting observed in the constructor. A contact with
        // location not allowed still qualifies when it is an AdhocConversation that passes
        // canSendAlert.
        if (AppGlobals.getConfig().getEnableSendLocation().getValue()) {
            if (contact.isLocationAllowed(client.isLimitedMode())) {
                if (SeldezoActivity.canSendLocation(contact, null, null, false)) {
                    actions.add(SEND_LOCATION);
                }
            }
            else if (contact instanceof AdhocConversation) {
                if (SeldezoActivity.canSendAlert(contact, null, null, false, true)) {
                    actions.add(SEND_LOCATION);
                }
            }
        }

        // default contact action is always at the bottom
        if (!AppGlobals.getServiceRegistry().isRestricted()) {
            actions.add(UserAction.DEFAULT_CONTACT);
        }

        // removeAll drops every occurrence of any action that the contact's own getActions list
        // contains, so an item can exclude actions whatever the rules above decided.
        actions.removeAll(contact.getActions());

        return actions;
    }

    private CharSequence blockLastLabel() {
        // An empty label is returned unless the item is a channel and a fallback user exists. The
        // same guard is used by the other *_LAST labels.
        if (!(item instanceof ChannelWithSettings) || (fallbackContact == null)) {
            return "";
        }
        // highlightSubstring puts the user's name in place of %username% with a link style: the
        // white style when the light theme is off, the black style otherwise.
        return ListViews.highlightSubstring(AppGlobals.getNetworkFactory().getString("details_menu_block_last"),
                "%username%", getContactName(fallbackContact), !AppGlobals.config.getLightTheme().getValue() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link);
    }

    private CharSequence gagLastLabel() {
        if (!(item instanceof ChannelWithSettings) || (fallbackContact == null)) {
            return "";
        }
        return ListViews.highlightSubstring(AppGlobals.getNetworkFactory().getString("details_menu_gag_last"),
                "%username%", getContactName(fallbackContact), !AppGlobals.config.getLightTheme().getValue() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link);
    }

    private CharSequence inviteLabel(Contact contact) {
        // Types 4 and 0 use the ad hoc invite text. Any other type, and a null contact, use the
        // channel invite text.
        return ((contact != null) && ((contact.getType() == 4) || (contact.getType() == 0)))
                ? AppGlobals.getNetworkFactory().getString("menu_adhoc_invite")
                : AppGlobals.getNetworkFactory().getString("menu_channel_invite");
    }

    private CharSequence kickLastLabel() {
        if (!(item instanceof ChannelWithSettings) || (fallbackContact == null)) {
            return "";
        }
        return ListViews.highlightSubstring(AppGlobals.getNetworkFactory().getString("details_menu_kick_last"),
                "%username%", getContactName(fallbackContact), !AppGlobals.config.getLightTheme().getValue() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link);
    }

    /**
     * Empty without an item. Without a resolved channel user, or when that user is not muted, the
     * mute icon is used.
     */
    private String muteSenderIconName() {
        // Without an item, the empty name is returned. On reuse, setMenuIcon receives that empty
        // name.
        if (item == null) {
            return "";
        }
        ChannelUser contact = PopupMenuBase.pickContact(item, mainContact, secondaryContact);
        // The choice rests on the app core's isContactOnline check for the picked user's name. A
        // false result, or no user at all, gives the mute icon.
        if ((contact == null) || !TextBuilders.getAppCore().isContactOnline(contact.getName())) {
            return "ic_mute_contact";
        }
        return "ic_speaker_audio";
    }

    /**
     * The label's text choice follows the same mute check as the icon, and the user's name
     * replaces %name%.
     */
    private CharSequence muteSenderLabel() {
        if (item == null) {
            return "";
        }
        // The user is resolved the same way as in muteSenderIconName, so the text and the icon
        // agree for the same state.
        ChannelUser contact = PopupMenuBase.pickContact(item, mainContact, secondaryContact);
        if (contact != null) {
            return ListViews.highlightSubstring((TextBuilders.getAppCore().isContactOnline(contact.getName()))
                    ? AppGlobals.getNetworkFactory().getString("details_menu_unmute_user")
                    : AppGlobals.getNetworkFactory().getString("details_menu_mute_user"),
                    "%name%", getContactName(contact), !AppGlobals.config.getLightTheme().getValue() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link);
        }
        return "";
    }

    private CharSequence muteLabel() {
        if (item != null) {
            String label;

            // The string key depends on whether the item is a channel, and for channels on whether
            // its type is 4. The muted state picks the mute or unmute variant in each case.
            if (item instanceof ChannelWithSettings) {
                if (item.getType() == 4) {
                    label = item.isMuted()
                        ? "details_menu_unmute_adhoc"
                        : "details_menu_mute_adhoc";
                }
                else {
                    label = item.isMuted()
                        ? "details_menu_unmute_channel"
                        : "details_menu_mute_channel";
                }
            }
            else {
                label = item.isMuted()
                    ? "details_menu_unmute_user"
                    : "details_menu_mute_user";
            }

            // %name% is replaced by the item's display name, styled by theme as in the other
            // labels.
            return ListViews.highlightSubstring(AppGlobals.getNetworkFactory().getString(label),
                    "%name%", ContactNames.getContactDisplayName(item),
                    !AppGlobals.config.getLightTheme().getValue() ? R.style.TextStyle_White_Link
                    : R.style.TextStyle_Black_Link);
        }
        return "";
    }

    private CharSequence sendLocationLabel() {
        if (item != null) {
            // The label is rebuilt for the current item on each loadData, so switching items
            // changes the name shown.
            return ListViews.highlightSubstring(AppGlobals.getNetworkFactory().getString("details_menu_send_location"),
                    "%name%", ContactNames.getContactDisplayName(item),
                    !AppGlobals.config.getLightTheme().getValue() ? R.style.TextStyle_White_Link
                    : R.style.TextStyle_Black_Link);
        }
        return "";
    }

    private CharSequence rateLastLabel() {
        // Unlike the other *_LAST labels, this one depends on extraContact and not
        // fallbackContact, matching the condition loadData uses to build the vote row.
        if (!(item instanceof ChannelWithSettings) || (extraContact == null)) {
            return "";
        }
        // The name comes from extraContact.getFile(), the same object loadData passes to
        // buildMenuActions as extraContact.
        return ListViews.highlightSubstring(AppGlobals.getNetworkFactory().getString("details_menu_rate_last"),
                "%username%", getContactName(extraContact.getFile()),
                !AppGlobals.config.getLightTheme().getValue() ? R.style.TextStyle_White_Link
                : R.style.TextStyle_Black_Link);
    }

    private CharSequence renameLabel(Contact contact) {
        // Type 4 and type 1 have their own rename texts. Every other case, including null, falls
        // back to the contact text.
        if ((contact != null) && (contact.getType() == 4)) {
            return AppGlobals.getNetworkFactory().getString("menu_rename_adhoc");
        }
        else if ((contact != null) && (contact.getType() == 1)) {
            return AppGlobals.getNetworkFactory().getString("menu_rename_channel");
        }
        return AppGlobals.getNetworkFactory().getString("menu_rename_contact");
    }

    private CharSequence trustLastLabel() {
        if (!(item instanceof ChannelWithSettings) || (fallbackContact == null)) {
            return "";
        }
        // The trusted-user label uses fallbackContact, the same user that buildMenuActions checked
        // before adding TRUST_LAST.
        return ListViews.highlightSubstring(AppGlobals.getNetworkFactory().getString("details_menu_trust_last"),
                "%username%", getContactName(fallbackContact),
                !AppGlobals.config.getLightTheme().getValue() ? R.style.TextStyle_White_Link
                : R.style.TextStyle_Black_Link);
    }

    private CharSequence ungagLastLabel() {
        if (!(item instanceof ChannelWithSettings) || (fallbackContact == null)) {
            return "";
        }
        // The ungag label names fallbackContact, the user found in the channel's muted-user list
        // when UNGAG_LAST was added.
        return ListViews.highlightSubstring(AppGlobals.getNetworkFactory().getString("details_menu_ungag_last"),
                "%username%", getContactName(fallbackContact),
                !AppGlobals.config.getLightTheme().getValue() ? R.style.TextStyle_White_Link
                : R.style.TextStyle_Black_Link);
    }

}
