/*
 * Runs the custom action bar: a view flipper whose child 0 holds the title, child 1 shows the
 * message currently being sent or played, and child 2 is shown while a search host is set.
 * updateActionBar reads the client's talk state and the search host, picks the child, stores the
 * shown contact, author, sender and text for onIncomingClicked, and animates the switch. Calls
 * from other threads are handed to the handler as what 1. While child 1 is up, what 2 refreshes
 * the elapsed-time text every 50 ms. Search edits go to the SearchHost, and release drops
 * listeners, pending messages and references.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drew.lang.annotations.NotNull;
import com.lanrinex.pocid.R;
import com.seldezo.client.core.ChannelRef;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.IncomingMessage;
import com.seldezo.client.core.MessageManager;
import com.seldezo.client.core.OutgoingMessage;
import com.seldezo.client.core.OutgoingVoiceMessage;
import com.seldezo.core.ContentKind;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.BleEventSink;
import com.seldezo.platform.HandlerPosts;
import com.seldezo.platform.HandlerTimer;
import com.seldezo.platform.ImageUtils;
import com.seldezo.ui.contacts.ContactItemFactory;

import app.text.TextBuilders;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.text2.Strings;
import app.device.Clock;

public class ActionBarController implements BleEventSink, TextWatcher, ClearButtonEditText.KeyPreImeListener {
    /**
     * Receives true whenever updateActionBar gets past its early returns and settles on the
     * message page, and false when it settles on any other page. As a BehaviorSubject it replays
     * the latest value to each new subscriber of getStateChanges.
     */
    private final io.reactivex.rxjava3.subjects.Subject<Boolean> searchStateSubject;

    private SeldezoActivity activity;
    private ViewFlipper flipper;
    private TextView titleText;
    private View titleSpace;
    private View incomingView;
    private TextView incomingName;
    private TextView incomingInfo;
    private ImageView incomingImage;
    private ClearButtonEditText searchBox;
    private ImageView homeButton;
    private View progressView;
    /**
     * Carries what 1 (run updateActionBar again) and what 2 (status text tick) back into
     * handleMessage. release sets it to null, which stops both.
     */
    private HandlerTimer handler;
    /**
     * Entry animation used on the last page switch, or 0 when the switch was not animated. The
     * next switch reads it to choose its direction.
     */
    private int animationRes;
    private SearchHost searchHost;
    /**
     * currentContact, author and sender are the snapshot from the last updateActionBar run.
     * onIncomingClicked reads them to choose which talk screen to open.
     */
    private Contact currentContact;
    private ChannelUser author;
    private ChannelUser sender;

    /**
     * Non-empty text of the shown message, or null. It is passed on as the address argument of
     * openMessages.
     */
    private String authorAddress;
    /**
     * Red muted icon, loaded and given its bounds on first use, then reused.
     */
    private Drawable mutedIcon;
    private boolean homeVisible;
    private boolean titleHidden;
    /**
     * True when the message page shows an incoming message. The what 2 tick then shows
     * getAuthorText instead of getStatusText.
     */
    private boolean incoming;
    /**
     * True while a what 2 chain is scheduled. It keeps updateActionBar from starting a second
     * chain.
     */
    private boolean statusTimerActive;

    /**
     * Id of the constructing thread. updateActionBar only touches views when called on this
     * thread.
     */
    private final long threadId;

    @SuppressLint("InflateParams")
    public ActionBarController(SeldezoActivity activity) {
        this.searchStateSubject = io.reactivex.rxjava3.subjects.BehaviorSubject.create();
        this.activity = activity;

        threadId = Thread.currentThread().getId();
        handler = new HandlerTimer(this);
        View actionBarView;
        try {
            LayoutInflater li = this.activity.getLayoutInflater();
            // Inflated without a parent because the view is handed to the activity as the action
            // bar's custom view further down.
            actionBarView = li.inflate(R.layout.message_view, null);
            flipper = (ViewFlipper) actionBarView.findViewById(R.id.actionbar_flipper);
            titleText = (TextView) flipper.getChildAt(0).findViewById(R.id.actionbar_title_text);
            titleSpace = actionBarView.findViewById(R.id.actionbar_title_space);
            incomingView = flipper.getChildAt(1);
            incomingName = (TextView) incomingView.findViewById(R.id.actionbar_incoming_name);
            incomingInfo = (TextView) incomingView.findViewById(R.id.actionbar_incoming_info);
            incomingImage = (ImageView) incomingView.findViewById(R.id.actionbar_incoming_image);
            searchBox = (ClearButtonEditText) flipper.findViewById(R.id.actionbar_search);
            homeButton = (ImageView) actionBarView.findViewById(R.id.actionbar_home);
            progressView = actionBarView.findViewById(R.id.actionbar_progress);

            // A layout missing any expected view aborts setup. The catch then nulls every view
            // field, so the public methods' null checks turn them into no-ops and hasFlipper
            // returns false.
            if (
                titleText == null || incomingView == null || incomingName == null ||
                incomingInfo == null || incomingImage == null || searchBox == null ||
                homeButton == null || titleSpace == null || progressView == null
            ) {
                throw new Exception("bad layout");
            }
        } catch (Throwable ex) {
            flipper = null;
            titleText = null;
            incomingView = null;
            incomingName = null;
            incomingInfo = null;
            incomingImage = null;
            searchBox = null;
            homeButton = null;
            titleSpace = null;
            progressView = null;
            return;
        }

        // Tablets show the launcher mipmap. Other devices load the "icon" drawable scaled to
        // actionbar_icon_size.
        if (SeldezoBaseApplication.getInstance().isTablet()) {
            homeButton.setImageResource(R.mipmap.ic_launcher);
        } else {
            homeButton.setImageDrawable(IconHelper
                    .loadDrawable("icon", null, ListViews.getDimensionPixelSize(R.dimen.actionbar_icon_size)));
        }
        titleText.setText(this.activity.getTitle());

        incomingView.setOnClickListener(this::onIncomingClicked);
        searchBox.addTextChangedListener(this);
        searchBox.setEvents(this);

        searchBox.setClearButtonDrawable(IconHelper.loadDrawable("ic_clear_text"));

        this.activity.actionBarSetCustomView(actionBarView);
        androidx.appcompat.app.ActionBar bar = this.activity.getSupportActionBar();
        // The mask covers SHOW_TITLE and SHOW_CUSTOM, and the value sets only SHOW_CUSTOM. This
        // turns the custom view on and the default title off.
        if (bar != null) bar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM, android.app.ActionBar.DISPLAY_SHOW_TITLE|android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        // No host is set yet, so this clears the hint to null.
        updateHint();
    }

    /**
     * Returns the playing incoming message's duration, inserted with the author's display name
     * into the recents_channel_author_format string when the author is known. Without an author it
     * returns the bare duration. It returns "" when nothing is playing.
     */
    private String getAuthorText() {
        IncomingMessage msg = SeldezoClientHelper.getClient().getTalkState().getCurrentMessage();
        String s;
        if (msg != null && msg.isPlaying()) {
            s = Clock.formatDuration(msg.getDuration(), true);
            if (author != null) {
                s = String.format(AppGlobals.getNetworkFactory().getString("recents_channel_author_format"), author.getDisplayName(), s);
            }
        } else {
            s = "";
        }
        return s;
    }

    /**
     * Returns the connecting string while the outgoing message is paused, its formatted elapsed
     * time otherwise, and "" when nothing is being sent.
     */
    private String getStatusText() {
        OutgoingVoiceMessage msg = SeldezoClientHelper.getClient().getTalkState().getOutgoingMessage();
        String s;
        if (msg != null) {
            Strings s2 = AppGlobals.getNetworkFactory();
            s = msg.isPaused() ? s2.getString("status_channel_connecting") : Clock.formatDuration(msg.getElapsedMs(), true);
        } else {
            s = "";
        }
        return s;
    }

    private void openMessages(ChannelUser author, String address) {
        // Does nothing after release or when the last snapshot had no contact.
        if ((activity == null) || (currentContact == null)) return;
        MainActivity.openTalkScreen(currentContact.getId(), address, author, ContentKind.MessageManager);
    }
    
    /**
     * Meant to be the last call. Afterwards updateActionBar returns at once because activity is
     * null, and any what 2 message still in flight stops because handler is null.
     */
    public void release() {
        currentContact = null;
        author = null;
        sender = null;
        authorAddress = null;
        statusTimerActive = false;
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler = null;
        }
        flipper = null;
        titleText = null;
        incomingName = null;
        incomingInfo = null;
        if (searchBox != null) {
            searchBox.removeTextChangedListener(this);
            searchBox.setEvents(null);
            searchBox = null;
        }
        activity = null;
        searchHost = null;
        mutedIcon = null;
        incomingView = null;
    }

    public io.reactivex.rxjava3.core.Observable<Boolean> getStateChanges() {
        return searchStateSubject;
    }

    /**
     * True between startSearch with a host and startSearch(null).
     */
    public boolean isSearching() {
        return searchHost != null;
    }

    public void onIncomingClicked(View v) {
        SeldezoActivity activity = this.activity;
        if (activity == null) {
            return;
        }

        // A contact not found in the contact list opens its profile instead of a talk screen.
        ClientCore client = TextBuilders.getAppCore();
        if (client.getContacts().findContact(currentContact) == null) {
            MainActivity.openContactProfile(activity, currentContact);
            return;
        }

        // Special routing applies only when the viewer is not an admin, the contact has type 1
        // (cast here to ChannelWithSettings) and an author is known.
        if (currentContact != null && !client.isCurrentUserAdmin() && currentContact.getType() == 1 && author != null) {
            ChannelWithSettings channel = (ChannelWithSettings) currentContact;
            boolean hasFlag = channel.hasAnyUserFlag();
            if (author.isAdmin()) {
                ChannelUser sender = this.sender;
                // If an admin author's message came from the viewer's own username, the screen
                // opens for the author when the channel has a user flag, and by address only
                // otherwise.
                if ((sender != null) && sender.isSameName(client.getOwnUsername())) {
                    if (hasFlag) {
                        openMessages(author, null);
                        return;
                    }
                    openMessages(null, authorAddress);
                    return;
                }
                // If an admin author's message came from someone else, the screen opens with the
                // sender only when a flag is set. Otherwise it falls through to the plain screen.
                if (hasFlag) {
                    openMessages(sender, authorAddress);
                    return;
                }
            } else if (hasFlag && (
                    (channel.isModeTwoOrThree() && !author.isActive()) ||
                    currentContact.isSameContact(client.getWorkQueue().getContact()))) {
                // A non-admin author is passed on only when a flag is set and either the channel
                // is in mode two or three with the author inactive, or the contact is the work
                // queue's contact.
                openMessages(author, authorAddress);
                return;
            }
        }
        // Every other case opens the contact's plain talk screen.
        openMessages(null, null);
    }

    public void startSearchWithText(@NotNull String text, @NotNull SearchHost host) {
        if (searchBox == null) {
            return;
        }

        // updateActionBar switches to the search page. setText then fires afterTextChanged, so the
        // host receives the initial text before the cursor moves to its end.
        searchHost = host;

        searchBox.setFilters(new InputFilter[] {new InputFilter.LengthFilter(searchHost.getMaxLength())});
        updateActionBar();
        searchBox.setText(text);
        searchBox.setSelection(text.length());
    }

    /**
     * Returns false only when the layout failed to build. A null host ends the search: the page
     * leaves search and the keyboard hides. The setText("") reaches no host because searchHost is
     * already null.
     */
    public boolean startSearch(SearchHost host) {
        if (searchBox == null) {
            return false;
        }

        searchHost = host;
        updateActionBar();
        // With a host, this empty setText runs before the filter and hint are set and sends "" to
        // the host through afterTextChanged.
        searchBox.setText("");
        if (searchHost != null) {
            updateHint();
            searchBox.setFilters(new InputFilter[] {new InputFilter.LengthFilter(searchHost.getMaxLength())});
            searchBox.requestFocus();
            KeyboardUtils.showKeyboard(searchBox);
        } else {
            KeyboardUtils.hideKeyboard(searchBox);
        }

        return true;
    }

    public void setTitleDescription(CharSequence s) {
        if (titleText == null) {
            return;
        }
        titleText.setContentDescription(s);
    }

    public void setTitle(CharSequence s) {
        if (titleText == null) {
            return;
        }
        titleText.setText(s);
    }

    /**
     * titleHidden and homeVisible are combined in updateVisibility, so each setter reapplies both.
     */
    public void setTitleHidden(boolean hidden) {
        titleHidden = hidden;
        updateVisibility();
    }

    public void setHomeVisible(boolean visible) {
        homeVisible = visible;
        updateVisibility();
    }

    public void setProgressVisible(boolean visible) {
        if (progressView == null) {
            return;
        }
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void updateActionBar() {
        SeldezoActivity a = this.activity;
        // Returns unless the activity is alive, has its dialog, and the layout was built.
        if ((a == null) || !a.hasDialog() || (flipper == null)) return;

        // Calls made off the constructing thread only post what 1. handleMessage then calls this
        // method again.
        if (threadId != Thread.currentThread().getId()) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(1));
            }

            return;
        }

        ClientCore client = AppGlobals.getClient();
        if (client == null) return;

        MessageManager mm = client.getTalkState();
        OutgoingMessage om = mm.getOutgoingMessage();
        IncomingMessage im = mm.getCurrentMessage();
        ChannelRef q = client.getWorkQueue();
        Contact contact = q.getContact();

        SearchHost searcher = searchHost;
        // Page codes: 0 is the title, 1 is the message page and 2 is search. The default 2
        // survives only when a search host is set.
        int action = 2;
        CharSequence actionBarText = "";
        boolean newIncoming = false;
        Contact newContact = null;
        ChannelUser newSender;
        ChannelUser newAuthor;
        Drawable icon;
        String newAuthorAddress;
        String status;

        // An active search hides all message details and clears the snapshot.
        if (searcher != null) {
            newSender = null;
            newAuthor = null;
            icon = null;
            newAuthorAddress = null;
            actionBarText = "";
            status = "";
        } else {
            boolean show;
            if (om != null) {
                newContact = om.getContact();
                if (newContact != null) {
                    newAuthorAddress = ImageUtils.emptyToNull(om.getText());
                    newSender = om.getChannel();
                    // Messages already shown by the current screen are not shown in the action bar.
                    boolean shownElsewhere = contact != null &&
                        (a instanceof MainActivity) &&
                        mm.matchesMessageSender(newContact, newAuthorAddress, newSender, null, q) &&
                        mm.matchesFilter(newContact, newAuthorAddress, newSender, null, om.getContact(), om.getText(), om.getChannel()) &&
                        !a.isTopLevel();
                    // The message counts as shown elsewhere only when the work queue has a
                    // contact, the activity is MainActivity, both sender and filter match, and the
                    // activity is not top level.
                    show = !shownElsewhere;
                } else {
                    newAuthorAddress = null;
                    show = false;
                    newSender = null;
                }
                // A hidden message leaves no snapshot, so a click opens nothing specific.
                if (!show) {
                    newAuthorAddress = null;
                    newContact = null;
                    newSender = null;
                }
                if (show) {
                    if (newContact != null) {
                        boolean isChannel = newContact instanceof ChannelWithSettings;
                        actionBarText = ContactNames.getContactDisplayNameOrEmpty(newContact);
                    }
                    status = getStatusText();
                    action = 1;
                } else {
                    actionBarText = "";
                    status = "";
                    action = 0;
                }
            } else {
                actionBarText = "";
                status = "";
                newAuthorAddress = null;
                newContact = null;
                show = false;
                action = 0;
                newSender = null;
            }
            // The current incoming message is evaluated after the outgoing one, so when it is
            // shown its name, author text and incoming flag replace the outgoing values.
            if (im != null) {
                newContact = im.getContact();
                if (newContact != null) {
                    newAuthor = im.getContact2();
                    newAuthorAddress = ImageUtils.emptyToNull(im.getText());
                    newSender = im.getChannel();
                    boolean shownElsewhere = contact != null &&
                        (a instanceof MainActivity) &&
                        mm.matchesMessageSender(newContact, newAuthorAddress, newSender, newAuthor, q) &&
                        ((om == null) || mm.matchesFilter(newContact, newAuthorAddress, newSender, newAuthor, om.getContact(), om.getText(), om.getChannel())) &&
                        !a.isTopLevel();
                    show = !shownElsewhere;
                } else {
                    newAuthor = null;
                }
                boolean isMuted;
                if (!show) {
                    newAuthor = null;
                    isMuted = false;
                    newAuthorAddress = null;
                    newContact = null;
                    newSender = null;
                } else {
                    // Preview messages get the muted icon next to the status text.
                    isMuted = im.isPreview();
                }
                if (show) {
                    actionBarText = new ContactItemFactory(client.getOwnUsername(), client.getContacts(), AppGlobals.getNetworkFactory(), AppGlobals.getConfig())
                        .createDetailView(im.getVoiceMessage(), newContact)
                        .getDisplayName();
                    status = getAuthorText();
                    // Bounds are set once when the icon is loaded because setCompoundDrawables
                    // draws with the drawable's existing bounds. The size comes from
                    // list_item_text.
                    if (isMuted) {
                        icon = mutedIcon;
                        SeldezoActivity activity = this.activity;
                        if ((icon == null) && (activity != null)) {
                            icon = IconHelper.loadTintedDrawable("ic_muted_users", IconStyle.RED);
                            if (icon != null) {
                                int size = ListViews.getDimensionPixelSize(R.dimen.list_item_text);
                                icon.setBounds(0, 0, size, size);
                            }
                            mutedIcon = icon;
                        }
                    } else {
                        icon = null;
                    }
                    newIncoming = true;
                    action = 1;
                } else {
                    icon = null;
                    newIncoming = false;
                }
            } else {
                newAuthor = null;
                icon = null;
                newIncoming = false;
            }
        }

        // The snapshot is stored even when the page does not change, because onIncomingClicked
        // always reads the latest values.
        currentContact = newContact;
        author = newAuthor;
        sender = newSender;
        authorAddress = newAuthorAddress;
        this.incoming = newIncoming;

        if (action == 1) {
            if (incomingName != null) {
                incomingName.setText(actionBarText);
                // Empty texts are made INVISIBLE rather than GONE, so they keep their space in the
                // layout.
                incomingName.setVisibility(((actionBarText != null) && (actionBarText.length() > 0)) ? View.VISIBLE : View.INVISIBLE);
            }
            if (incomingInfo != null) {
                incomingInfo.setText(status);
                incomingInfo.setCompoundDrawables(null, null, icon, null);
                incomingInfo.setVisibility(((status != null) && (status.length() > 0)) ? View.VISIBLE : View.INVISIBLE);
            }
            IconHelper.setIcon(incomingImage, newIncoming ? "ic_message_incoming" : "ic_message_outgoing", IconStyle.DEFAULT_SECONDARY);
            searchStateSubject.onNext(true);
        } else {
            searchStateSubject.onNext(false);
        }

        ViewFlipper flipper = this.flipper;
        if (flipper == null) {
            return;
        }
        // When the page is already shown, both the switch and the timer step are skipped, so a
        // running what 2 chain continues.
        if (flipper.getDisplayedChild() == action) {
            return;
        }

        int animRes = 0;
        Animation inAnim = null;
        Animation outAnim = null;

        // Animations play only while the activity is resumed. Otherwise the switch is instant and
        // animationRes becomes 0.
        if (a.isResumed()) {
            int outRes;
            // The new page enters from the top when going to search, to an incoming message, or
            // back to the title after a bottom entry. Otherwise it enters from the bottom.
            // Example: an outgoing message shows page 1 from the bottom; when it ends, page 0
            // comes in from the top.
            if ((action == 0 && animationRes == R.anim.ani_in_from_bottom) || (action == 1 && this.incoming) || action == 2) {
                outRes = R.anim.ani_out_to_bottom;
                animRes = R.anim.ani_in_from_top;
            } else {
                outRes = R.anim.ani_out_to_top;
                animRes = R.anim.ani_in_from_bottom;
            }
            try {
                Animation in = AnimationUtils.loadAnimation(a, animRes);
                Animation out = AnimationUtils.loadAnimation(a, outRes);

                // Both directions run for 200 ms with deceleration.
                int duration = (int)(200.0f);
                in.setDuration(duration);
                out.setDuration(duration);
                in.setInterpolator(new DecelerateInterpolator());
                out.setInterpolator(new DecelerateInterpolator());
                inAnim = in;
                outAnim = out;
            } catch (Throwable ex) {
                // If an animation fails to load, the switch still happens, just without animation.
                inAnim = null;
                outAnim = null;
            }
        }

        animationRes = animRes;
        flipper.setInAnimation(inAnim);
        flipper.setOutAnimation(outAnim);
        flipper.setDisplayedChild(action);

        // Separate timer for updating the status text.
        HandlerTimer h = handler;
        if (h != null) {
            // The first tick is scheduled 50 ms after entering the message page. Leaving the page
            // clears the flag and removes any pending tick.
            if (action == 1) {
                if (!statusTimerActive) {
                    h.sendMessageDelayed(h.obtainMessage(2), 50);
                    statusTimerActive = true;
                }
            } else {
                if (statusTimerActive) {
                    statusTimerActive = false;
                    h.removeMessages(2);
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                updateActionBar();
                break;
            case 2:
                TextView v = incomingInfo;
                HandlerTimer handler = this.handler;
                if ((v != null) && (handler != null) && statusTimerActive) {
                    String s = "";
                    if (incoming) {
                        s = getAuthorText();
                    } else {
                        s = getStatusText();
                    }
                    v.setText(s);
                    handler.sendMessageDelayed(handler.obtainMessage(2), 50);
                }
                break;
        }
    }

    public boolean hasFlipper() {
        return flipper != null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing to do.
    }

    @Override
    public void afterTextChanged(Editable s) {
        SearchHost searcher = searchHost;
        if (searcher != null) {
            searcher.onSearchTextChanged(s.toString());
        }
    }

    private void updateHint() {
        EditText et = searchBox;
        if (et == null) {
            return;
        }

        SearchHost h = searchHost;
        et.setHint(h != null ? h.getHint() : null);
    }

    private void updateVisibility() {
        if (homeButton != null) {
            homeButton.setVisibility(homeVisible ? View.VISIBLE : View.GONE);
        }
        if (titleSpace != null) {
            titleSpace.setVisibility(homeVisible || titleHidden ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyPreIme2(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void postToUi(Runnable runnable) {
        HandlerPosts.post(this, runnable);
    }

    /**
     * Supplies the search box hint and its length limit, and receives every text change while
     * searching.
     */
    public interface SearchHost {
        String getHint();
        int getMaxLength();

        void onSearchTextChanged(String text);
    }
}
