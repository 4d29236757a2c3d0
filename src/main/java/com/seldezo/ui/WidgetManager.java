/*
 * Keeps each home-screen widget of the app in step with the client's sign-in and talk state, and
 * answers the broadcasts that the widget buttons send. A single instance from getInstance holds
 * one ContactPhotoLoader per widget id. refreshAll first recomputes shared fields (online,
 * workMode, the talking and receiving contacts), then updateWidget renders each loader into
 * RemoteViews from those fields and from the loader's contact and size. handleIntent turns toggle,
 * send-picture and open taps into client calls, using the loaded flag that the last render stored.
 * saveWidgetContacts writes widget-to-contact bindings into the account state, and syncWidgetIds
 * reads them back per widget id.
 */
package com.seldezo.ui;

import static com.seldezo.client.core.LogKt.logError;
import static com.seldezo.client.core.LogKt.logVerbose;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ChannelRef;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ClientState;
import com.seldezo.client.core.packet.StatusFilter;
import com.seldezo.client.core.ClientSession;
import com.seldezo.client.core.MessageManager;
import com.seldezo.client.core.OutgoingVoiceMessage;
import com.seldezo.client.ui.WidgetProvider;
import com.seldezo.core.ContentKind;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.core.cache.IconStyle;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.AppInfo;
import com.seldezo.platform.BitmapHolder;
import com.seldezo.platform.ImageUtils;
import com.seldezo.pttbuttons.ButtonSourceType;

import app.cache.RefCountedHandle;
import app.events.Event;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.session.BooleanHolder;
import app.session.StringHolder;
import app.session.StringUtils;
import app.text.TextBuilders;
import app.text2.Strings;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide widget controller; it also registers itself as an ItemActions listener on the
 * application until the application is initialized.
 */
@SuppressLint("UseSparseArrays")
public class WidgetManager implements ItemActions {

    /**
     * Static, so the one-time registration in registerAndRefresh happens at most once per process,
     * not once per instance.
     */
    private static boolean needsRegistration = true;

    /**
     * online and workMode are recomputed by refreshAll and read by every later updateWidget call,
     * so a render reflects the state at the last refreshAll.
     */
    private boolean online = false;
    private boolean workMode = false;

    private static WidgetManager instance;
    private static final Object instanceLock = new Object();

    /**
     * Shared talk-status text set by refreshAll; updateWidget reads it as this.statusText because
     * a local variable of the same name shadows it there.
     */
    private String statusText = "";
    /**
     * Initial tab passed as the TAB extra of the contact-picker intent; setTab changes it.
     */
    private String tabName = "RECENTS";
    /**
     * Contacts of the current playback and outgoing message, kept only while that activity is
     * live; both are null otherwise.
     */
    private Contact talkingSession;
    private Contact receivingSession;

    /**
     * Lazily created 1x1 bitmap reused for any empty profile image slot, so each render does not
     * allocate a new one.
     */
    private Bitmap placeholderBitmap;

    /**
     * Rendered fallback icons keyed by contact type; each type is rendered once at the size in
     * effect at that time and never evicted.
     */
    private final HashMap<Integer, Bitmap> iconCache = new HashMap<>();
    /**
     * Keyed by app widget id; a concurrent map, so the refresh loops can iterate while widgets are
     * added or removed.
     */
    private ConcurrentHashMap<Integer, ContactPhotoLoader> widgets = new ConcurrentHashMap<>();

        final void showPopup(CharSequence text) {
            // Routes widget error and info messages through the service's toast helper.
            Svc.showToast(text, null);
        }

    private int normalTextColor;

    private int secondaryTextColor;

    private int inactiveTextColor;

    @SuppressLint("UseSparseArrays")
    private WidgetManager(Context context) {
        // If a colour resource cannot be resolved, the catch falls back to fixed ARGB constants so
        // rendering can still proceed.
        try {
            normalTextColor = ContextCompat.getColor(context, R.color.widget_normal_text);
            secondaryTextColor = ContextCompat.getColor(context, R.color.widget_secondary_text);
            inactiveTextColor = ContextCompat.getColor(context, R.color.widget_inactive_text);
        } catch (Throwable ex) {
            normalTextColor = 0xdeffffff;
            secondaryTextColor = 0x8affffff;
            inactiveTextColor = 0x42ffffff;
        }
        // Widgets are registered before the listener is added, so the first registerAndRefresh
        // below already has loaders to refresh.
        syncWidgetIds(context);
        SeldezoBaseApplication.addListener(this);
        registerAndRefresh();
    }

        private void registerAndRefresh() {
            // Runs only once, and only after the application reports it is initialized. The
            // constructor and refresh() call this until then; after that the listener is removed
            // and the flag stays false.
            if (needsRegistration && SeldezoBaseApplication.getInstance().isInitialized()) {
                needsRegistration = false;
                SeldezoBaseApplication.removeListener(this);
                syncWidgetIds(SeldezoBaseApplication.getInstance());
                refreshAll(SeldezoBaseApplication.getInstance());
            }
        }

        private Bitmap getIcon(int contactType) {
            // A cache hit skips rendering; on a miss the type's profile key is loaded as a
            // drawable at widget icon size and rendered to a bitmap, which is stored.
            Bitmap iconBitmap = iconCache.get(contactType);
            
            if (iconBitmap != null)
            {
                return iconBitmap;
            }
            
            int size = getIconSize();

            iconBitmap = ProfileImageLoader.renderDrawable(
                    IconHelper.loadDrawable(
                            ProfileImageLoader.profileKeyForType(contactType),
                            null, size),
                    size, true, 0, 0);

            iconCache.put(contactType, iconBitmap);
            return iconBitmap;
        }

        public static WidgetManager getInstance(Context context) {
            // The fast path reads instance without the lock; the second null check under
            // instanceLock lets only one thread construct the manager.
            if (instance != null) {
                return instance;
            }

            synchronized (instanceLock) {
                if (instance == null) {
                    logVerbose("(WIDGET) Starting up the manager");
                    instance = new WidgetManager(context);
                }
                return instance;
            }
        }

        private int getIconSize() {
            return ListViews.getDimensionPixelSize(R.dimen.widget_icon_size);
        }

        /**
         * A null contact or an unknown widget id leaves the widget as it is; otherwise the loader
         * is rebound and redrawn right away.
         */
        public void bindContact(Context context, int widgetId, Contact contact) {
            if (contact == null) {
                return;
            }

            ContactPhotoLoader loader = widgets.get(widgetId);
            if (loader == null) {
                return;
            }

            loader.setContact(contact);
            updateWidget(context, loader);
        }

        public void refreshAll(Context context) {
            if (context == null) {
                return;
            }

            // With no client, every widget renders as offline, and workMode depends only on
            // whether the app is ready.
            ClientCore client = AppGlobals.getClient();
            if (client == null) {
                online = false;
                workMode = AppInfo.isAppReady();
                statusText = "";
                talkingSession = null;
                receivingSession = null;
            } else {
                MessageManager talkState = client.getTalkState();
                Strings strings = AppGlobals.getNetworkFactory();

                // Reconnecting counts as online, so widgets keep their contact view during brief
                // connection losses.
                online = client.isSignedIn() || client.isReconnecting();

                // For a work account, workMode also holds while signing in, while sign-in is
                // requested or while reconnecting, even if the app is not yet ready.
                workMode = AppInfo.isAppReady() ||
                    (client.isWorkAccount() && (client.isSigningIn() || client.isSignInRequested() || client.isReconnecting()));

                if (!online) {
                    statusText = strings.getString("status_offline");
                    talkingSession = null;
                    receivingSession = null;
                } else {
                    talkingSession = talkState.getCurrentContact();
                    receivingSession = talkState.getOutgoingContact();
                    // The sessions are kept only while playback for the current contact runs, or
                    // while an outgoing message is connecting or pending for its contact. Either
                    // branch clears statusText; the condition decides only whether the two
                    // sessions survive.
                    if (((talkState.isPlaying() && talkingSession != null) ||
                            ((talkState.isConnecting() || talkState.getOutgoingMessage() != null) && receivingSession != null)))
                    {
                        statusText = "";
                    }
                    else {
                        talkingSession = null;
                        receivingSession = null;
                        statusText = "";
                    }
                }
            }
            // After the shared fields are set, each registered widget is re-rendered from them.
            for (ContactPhotoLoader loader : widgets.values()) {
                updateWidget(context, loader);
            }
        }

        @SuppressLint("InlinedApi")
        public void updateSizeOptions(Context context, int widgetId) {
            ContactPhotoLoader loader = widgets.get(widgetId);
            if (loader == null) {
                return;
            }

            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            Bundle options = null;
            try {
                options = widgetManager.getAppWidgetOptions(widgetId);
            } catch (Throwable ex) {
            }

            if (options != null) {
                // Width maps to a size step: (minWidth + 32) / 80. For example 110 dp gives 142 /
                // 80 = 1, 250 dp gives 3, and 320 dp gives 4; a missing value defaults to 1024,
                // giving 13. updateWidget hides the profile below 2 and the send button at 2 or
                // below, and shows the open button above 3.
                loader.priority = (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 1024) + 32) / 80;
                // enabled is true only when the host is the lock screen; on the lock screen the
                // open button is shown regardless of width.
                loader.enabled = (options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, 0)
                    == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
            } else {
                // Without readable options (the lookup may throw), a mid step of 4 is assumed and
                // the keyguard mode is off.
                loader.priority = 4;
                loader.enabled = false;
            }

            updateWidget(context, loader);
        }

        public void updateWidget(Context context, ContactPhotoLoader loader) {
            ClientCore client = AppGlobals.getClient();

            // A new RemoteViews is built on each call and fully replaces the widget's previous
            // views when pushed below.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

            IconStyle style = IconStyle.DARK;
            views.setImageViewBitmap(R.id.send_picture, IconHelper.loadBitmap("ic_camera", style, ListViews.getDimensionPixelSize(R.dimen.button_icon_size)));
            views.setImageViewBitmap(R.id.open_seldezo, IconHelper.loadBitmap("ic_launch_app", style, ListViews.getDimensionPixelSize(R.dimen.button_icon_size)));

            RefCountedHandle baseHandle = null;

            // Before the client exists or the application is initialized, only the two action
            // buttons are hidden and loaded is cleared, so a toggle tap cannot end a message.
            if (client == null || !SeldezoBaseApplication.getInstance().isInitialized())
            {
                loader.loaded = false;

                views.setViewVisibility(R.id.send_picture, View.GONE);
                views.setViewVisibility(R.id.open_seldezo, View.GONE);
            } else {
                Strings strings = AppGlobals.getNetworkFactory();

                // loader.size is what this class passes as the widget id, both in intent extras
                // and to updateAppWidget.
                Intent intent = new Intent(context, WidgetProvider.class);
                intent.setAction("com.seldezo.OPEN");
                intent.putExtra("com.seldezo.WIDGET_ID", loader.size);
                // Each PendingIntent gets a fresh request code: with FLAG_UPDATE_CURRENT, intents
                // that differ only in extras would otherwise share one PendingIntent, and one
                // widget's id would overwrite another's.
                PendingIntent openSeldezoIntent = PendingIntent.getBroadcast(context, ClientState.getInstance().nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // findContact may return a contact even for an unbound widget; currentContact()
                // below tells the two cases apart, and an unbound widget shows the "auto" status.
                Contact contact = loader.findContact();

                OutgoingVoiceMessage msg = client.getTalkState().getOutgoingMessage();
                // loaded records whether the pending outgoing message belongs to this widget's
                // contact; handleIntent reads it to choose between starting and ending a message.
                // paused short-circuits on loaded, so msg is never null when it is read.
                loader.loaded = (msg != null && contact != null && contact.isSameContact(msg.getContact()));
                boolean paused = loader.loaded && msg.isPaused();

                boolean isReconnecting = client.isReconnecting();

                int statusColor = inactiveTextColor;
                // Work mode picks a separate background, which the talk-state branches below may
                // replace.
                int widgetBackground = (workMode) ? R.drawable.widget_normal_bk_work : R.drawable.widget_normal_bk;

                String statusText = "";
                String title;
                String description = "";
                String talkStatus = "";
                int titleColor = statusColor;

                // toLoad is the contact's own picture, icon is the fallback drawn on top of it
                Bitmap toLoad = null;
                Bitmap icon = null;

                boolean showProgress = false;
                boolean showSendPhoto = false;
                boolean showOpenSeldezo = false;

                PendingIntent profileIntent = openSeldezoIntent;
                PendingIntent toggleTalkingIntent = openSeldezoIntent;
                PendingIntent sendPhotoIntent = null;
                PendingIntent openIntent = null;

                // The three branches are: signing in without reconnecting (spinner only), signed
                // out without reconnecting (offline icon), and signed in or reconnecting (full
                // contact view with all actions).
                if (client.isSigningIn() && !isReconnecting) {
                    title = strings.getString("signing_in");
                    showProgress = true;
                }
                else if (!client.isSignedIn() && !isReconnecting){
                    icon = IconHelper.IconFactory.loadBitmapWithColor("ic_status_user_offline", style, getIconSize(),
                        ContextCompat.getColor(context, R.color.text_primary_disabled_dark));
                    title = strings.getString("status_offline");
                } else {
                    // Steps 2 and below are too narrow for the send button, and offline widgets
                    // never show it.
                    if (loader.priority <= 2 || !online)
                    {
                        showSendPhoto = false;
                    }
                    else {
                        boolean canSendImage = false;
                        if (contact != null) {
                            BooleanHolder supported = new BooleanHolder();
                            // The send button needs both the per-contact check and its enabled
                            // flag, plus the global image-message setting below.
                            canSendImage = SeldezoActivity.canSendImage(contact, supported, new StringHolder(), false) && supported.isEnabled();
                        }
                        showSendPhoto = canSendImage && AppGlobals.getConfig().getAllowImageMessage().getValue();
                    }


                    // The picker intent carries the widget id, the current tab and the allowed tab
                    // list; it becomes the profile tap action at the end of this branch.
                    intent = new Intent(context, com.seldezo.sdk.Activity.class);
                    intent.setAction(Intent.ACTION_PICK);
                    intent.putExtra("com.seldezo.WIDGET_ID", loader.size);
                    intent.putExtra(Intent.EXTRA_TITLE, strings.getString("select_widget_contact"));

                    intent.putExtra("TAB", tabName);
                    intent.putExtra("TABS", "RECENTS,USERS,CHANNELS");
                    intent.putExtra("THEME", "SELDEZO");

                    PendingIntent pickContactPIntent = PendingIntent.getActivity(context,
                        ClientState.getInstance().nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

										{
												intent = new Intent(context, WidgetProvider.class);
												intent.setAction("com.seldezo.ptt.TOGGLE");
												intent.putExtra("com.seldezo.WIDGET_ID", loader.size);
												toggleTalkingIntent = PendingIntent.getBroadcast(context, ClientState.getInstance().nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
										}

                    {
                        intent = new Intent(context, WidgetProvider.class);
                        intent.setAction("com.seldezo.picture.SEND");
                        intent.putExtra("com.seldezo.WIDGET_ID", loader.size);
                        sendPhotoIntent = PendingIntent.getBroadcast(context, ClientState.getInstance().nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    // These compare the widget's contact with the shared sessions from refreshAll;
                    // a null session never matches.
                    boolean isTheActiveTalkingSession = (talkingSession != null)
                        ?talkingSession.isSameContact(contact):false;
                    boolean isTheActiveReceivingSession = (receivingSession != null)?
                        receivingSession.isSameContact(contact):false;

                    // Starts from the shared status from refreshAll; a match on the outgoing
                    // contact replaces it with wait (when paused) or talk_now.
                    talkStatus = this.statusText;
                    if (isTheActiveReceivingSession) {
                        talkStatus = strings.getString(paused ? "wait" : "talk_now");
                        widgetBackground = R.drawable.widget_sending_bk;
                    } else if (isTheActiveTalkingSession) {
                        widgetBackground = R.drawable.widget_receiving_bk;
                    } else if (talkingSession != null){

                        // If the pattern has the %contact% token, the talker's name is
                        // substituted; otherwise the name and a space are put before it. For
                        // example "%contact% is talking" becomes "Name is talking".
                        String pattern = strings.getString("is_talking");
                        final String tokenName = "%contact%";
                        int idx2 = pattern.indexOf(tokenName);
                        if (idx2 >= 0) {
                            talkStatus = StringUtils.replaceAll(pattern, tokenName,
                                ContactNames.getContactDisplayNameOrEmpty(talkingSession));
                        } else {
                            talkStatus = (ContactNames.getContactDisplayNameOrEmpty(talkingSession) + " ") + pattern;
                        }
                    }
                    description = strings.getString("select_widget_contact");
                    if (contact != null) {
                        title = ContactNames.getContactDisplayName(contact);
                        // A widget with no explicit contact shows an automatically found one,
                        // marked by the "auto" status.
                        if (loader.currentContact() == null) {
                            statusText = strings.getString("auto");
                        }
                    } else {
                        title = strings.getString("not_selected");
                        statusText = strings.getString("auto");
                        icon = getIcon(0);
                    }

                    // Only an online, available contact gets the brighter title and secondary
                    // status colours; every other case uses the inactive colour.
                    if (online && contact != null && contact.isAvailable()) {
                        titleColor = normalTextColor;
                        statusColor = secondaryTextColor;
                    } else {
                        titleColor = statusColor;
                    }

                    // The contact's own picture is loaded only when no icon was chosen and not in
                    // work mode. The handle is kept in baseHandle and released after the update,
                    // so the bitmap stays held while the views are sent.
                    if (icon == null && !workMode) {
                        baseHandle = loader.createDrawable(getIconSize());
                        if (baseHandle != null) {
                            BitmapHolder bitmapHolder = baseHandle.getHandle();
                            if (bitmapHolder != null) {
                                Drawable drawable = bitmapHolder.get();
                                if (drawable instanceof BitmapDrawable) {
                                    toLoad = ((BitmapDrawable) drawable).getBitmap();
                                    // A recycled bitmap cannot be drawn, so it is dropped and the
                                    // type icon is used instead.
                                    if (toLoad != null && toLoad.isRecycled()) {
                                        toLoad = null;
                                    }
                                }
                            }
                        }
                    }

                    // Fallback: the icon for the contact's type, or type 0 when there is no
                    // contact.
                    if (icon == null && toLoad == null) {
                        icon = getIcon(contact != null ? contact.getType() : 0);
                    }

                    showOpenSeldezo = true;
                    openIntent = openSeldezoIntent;
                    profileIntent = pickContactPIntent;
                }

                // A non-empty talk status overrides the "auto" label, so live talk activity takes
                // priority.
                if (!ImageUtils.isEmpty(talkStatus)) {
                    statusText = talkStatus;
                }

                views.setTextViewText(R.id.name, title);
                views.setTextViewText(R.id.status, statusText);
                views.setTextColor(R.id.name, titleColor);
                views.setTextColor(R.id.status, statusColor);
                // The status line collapses when empty instead of leaving a blank row.
                views.setViewVisibility(R.id.status, ImageUtils.isEmpty(statusText)?View.GONE:View.VISIBLE);
                views.setViewVisibility(R.id.send_picture, showSendPhoto ? View.VISIBLE : View.GONE);
                views.setViewVisibility(R.id.open_seldezo, showOpenSeldezo ? View.VISIBLE : View.GONE);

                views.setContentDescription(R.id.profile_wrapper, description);

                // Both image slots must receive a bitmap; an empty slot gets the shared 1x1
                // placeholder.
                if (toLoad == null) {
                    toLoad = placeholderBitmap;
                    if (toLoad == null) {
                        toLoad = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                        placeholderBitmap = toLoad;
                    }
                }

                views.setImageViewBitmap(R.id.profile1, toLoad);

                if (icon == null) {
                    icon = placeholderBitmap;
                    if (icon == null) {
                        icon = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                        placeholderBitmap = icon;
                    }
                }

                views.setImageViewBitmap(R.id.profile2, icon);
                views.setViewVisibility(R.id.progress, showProgress ? View.VISIBLE : View.GONE);

                views.setInt(R.id.widget_root, "setBackgroundResource", widgetBackground);

                views.setOnClickPendingIntent(R.id.profile_wrapper, profileIntent);
                views.setOnClickPendingIntent(R.id.talk_group, toggleTalkingIntent);
                views.setOnClickPendingIntent(R.id.send_picture, sendPhotoIntent);
                views.setOnClickPendingIntent(R.id.open_seldezo, openIntent);
                // Size rules: the profile needs step 2 or more; the open button needs an open
                // intent and either step 4 or more or the lock-screen host. This overrides the
                // visibility set above from showOpenSeldezo.
                views.setViewVisibility(R.id.profile_wrapper, loader.priority >= 2 ? View.VISIBLE : View.GONE);
                views.setViewVisibility(R.id.open_seldezo, openIntent != null && (loader.priority > 3 || loader.enabled) ? View.VISIBLE : View.GONE);
            }

            // Push failures from the widget host are ignored, so one failing widget does not stop
            // a refresh loop.
            try {
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                widgetManager.updateAppWidget(loader.size, views);
            }
            catch (Throwable ex) {
            }

            if (baseHandle != null) {
                baseHandle.release();
            }
        }

        @Override
        public void refresh() {
            registerAndRefresh();
        }

        public void addWidget(Context context, int widgetId) {
            // An existing loader is kept, so repeated calls keep its bound contact; size options
            // are re-read and the widget is redrawn each time.
            if (!widgets.containsKey(widgetId)) {
                ContactPhotoLoader loader = new ContactPhotoLoader(widgetId, this);
                widgets.put(widgetId, loader);
            }

            updateSizeOptions(context, widgetId);
        }

        public void handleIntent(Context context, Intent intent) {
            ContentKind source = ContentKind.Widget;
            // Constant-first equals sends a null action into this early return, so the later
            // intent.getAction().equals calls always see a non-null action.
            if (!"com.seldezo.ptt.TOGGLE".equals(intent.getAction()) && !"com.seldezo.picture.SEND".equals(intent.getAction()) && !"com.seldezo.OPEN".equals(intent.getAction())) {
                return;
            }

            int widgetId = intent.getIntExtra("com.seldezo.WIDGET_ID", -1);
            if (widgetId == -1) {
                return;
            }

            ClientCore client = AppGlobals.getClient();
            // If the service is not created, a start broadcast limited to this package is sent,
            // and handling continues without waiting for it.
            if (!Svc.isCreated()) {
                Intent startIntent = new Intent("com.seldezo.intent.start");
                startIntent.putExtra("com.seldezo.WIDGET_ID", widgetId);
                startIntent.setPackage(context.getPackageName());
                try {
                    context.sendBroadcast(startIntent);
                } catch (Throwable e) {
                    logError("(WIDGET) Failed to start the service", e);
                }
            }

            ChannelRef ref = null;
            ContactPhotoLoader loader = widgets.get(widgetId);

            Contact contact = (loader != null) ? loader.currentContact() : null;
            // Without a client or a known loader, a bound contact's talk screen is opened
            // directly; otherwise only the open action brings the app forward.
            if (client == null || loader == null) {
                if (contact != null) {
                    MainActivity.openTalkScreen(contact.getId(), null, null, source);
                } else if (intent.getAction().equals("com.seldezo.OPEN")) {
                    if (AppGlobals.isRunning()) {
                        AppGlobals.getUiManager().bringToFront(true, true);
                    }
                }
                return;
            }

            Contact found;
            String channelName = null;
            ChannelUser channelUser = null;
            if (contact != null) {
                found = client.getContacts().findContact(contact);
            } else {
                ref = client.getWorkQueue();
                found = client.getContacts().findContact(ref.getContact());
                channelName = ref.getTitle();
                channelUser = ref.getChannelUser();
            }
            if (intent.getAction().equals("com.seldezo.OPEN")) {
                if (found != null) {
                    MainActivity.openTalkScreen(found.getId(), channelName, channelUser, source);
                } else {
                    AppGlobals.getUiManager().bringToFront(true, true);
                }
                return;
            }

            // Toggle and send need a resolved contact and a signed-in or reconnecting client;
            // anything else shows the error alert.
            if (found == null || !client.isSignedIn() && !client.isReconnecting()) {
                client.showMessageErrorAlert();
            } else {
                final Contact finalContact = found;
                final String finalChannelName = channelName;
                final ChannelUser finalChannelUser = channelUser;
                if (intent.getAction().equals("com.seldezo.ptt.TOGGLE")) {
                    // loaded comes from the last render, so a tap while this widget's contact has
                    // the pending outgoing message ends it, and any other tap starts one.
                    if (!loader.loaded) {
                        logVerbose("Message begin (widget)");
                        client.onContactSelected(ButtonSourceType.HomeScreenWidget, null, null, null, found, null, null);
                    } else {
                        logVerbose("Message end (widget)");
                        client.scheduleMessageEnd();
                    }
                } else if (intent.getAction().equals("com.seldezo.picture.SEND")) {
                    final BooleanHolder good = new BooleanHolder();
                    final StringHolder err = new StringHolder();
                    // The check is repeated here because the client state may have changed since
                    // the button was drawn; an error text, if any, is shown, and the tap ends.
                    if (!SeldezoActivity.canSendImage(found, good, err, false) || !good.isEnabled()) {
                        if (err.getValue() != null) {
                            showPopup(err.getValue());
                        }
                        return;
                    }

                    // The first callback starts picking and sending the image. The second shows
                    // the sign-in toast with %name% replaced, but only when a client exists, the
                    // application is initialized, the client is not signing in and the service is
                    // created.
                    TextBuilders.getAppCore().checkOfflineImage(found, SeldezoBaseApplication.getInstance(),
                        () -> sendPicture(context, finalContact, finalChannelName, finalChannelUser),
                        () -> {
                            ClientCore currentClient = AppGlobals.getClient();
                            if (currentClient != null && SeldezoBaseApplication.getInstance().isInitialized() && !currentClient.isSigningIn() && Svc.isCreated()) {
                                showPopup(AppGlobals.getNetworkFactory().getString("toast_image_send_sign_in").replace("%name%", ContactNames.getContactDisplayNameOrEmpty(finalContact)));
                            }
                        });
                }
            }
        }

    public void sendPicture(Context context, Contact contact, String channelName, ChannelUser channelUser) {
        String channelStatus = SeldezoClientHelper.getClient().getChannelName();
        boolean noTrafficForMonth = SeldezoClientHelper.getClient().getUnreadCount() == 0;
        // Limits depend on getUnreadCount() being 0: 320 px and 100 KiB if so, else 1280 px and
        // 300 KiB. Both are capped at getUsersCount() - 15 KiB; for example, a count of 200 KiB caps
        // 300 KiB to 185 KiB (189440 bytes).
        int maxImageSize = noTrafficForMonth?320:1280;
        int maxImageDataSize = Math.min(noTrafficForMonth?100*1024:300*1024, AppGlobals.getCurrentAccount().getUsersCount() - 15*1024);
        // The picker receives a callback built with the size limits, the channel name read above
        // and the target contact, channel name and channel user.
        ListViews.pickImage(context, new ImageSendCallback(this, maxImageSize, channelStatus, maxImageDataSize, contact, channelName, channelUser),
            null, false);
    }

        public void onContactsChanged(Context context, StatusFilter status) {
            // A hidden status triggers a full resync of widget ids and bindings instead of a
            // per-contact refresh.
            if (status.isHidden()) {
                syncWidgetIds(context);
                return;
            }

            // Only widgets whose resolved contact is in the changed set are refreshed and redrawn;
            // others keep their current views.
            for (ContactPhotoLoader loader : widgets.values()) {
                Contact contact = loader.findContact();
                if (contact == null) {
                    continue;
                }

                StatusFilter tmp = status;
                if (!tmp.contains(contact)) {
                    continue;
                }

                loader.refreshContact();
                updateWidget(context, loader);
            }
        }

    @Override
    public void setActive2(boolean show) {
        // The ItemActions callbacks below all delegate to ItemActionsHelper with this manager.
        ItemActionsHelper.setItemFlag(this, show);
    }

    @Override
    public void close2() {
        ItemActionsHelper.clickItem(this);
    }

    @Override
    public void setData(Event msg) {
        ItemActionsHelper.setItemData(this, msg);
    }

    @Override
    public void onShown() {
        ItemActionsHelper.resetItem(this);
    }

    @Override
    public void reset() {
        ItemActionsHelper.selectItem(this);
    }

    @Override
    public void setText2(String text) {
        ItemActionsHelper.setItemText(this, text);
    }

        public void setTab(Context context, String tabName) {
            String currentTab = this.tabName;
            // A null stored tab is compared as empty, and the comparison ignores case. Widgets are
            // redrawn only when the tab really changes, because the tab is baked into each picker
            // intent.
            if (currentTab == null) {
                currentTab = "";
            }
            if (!currentTab.equalsIgnoreCase(tabName)) {
                this.tabName = tabName;
                refreshAll(context);
            }
        }

        public void refreshUnbound(Context context) {
            for (ContactPhotoLoader loader : widgets.values()) {
                // Only widgets without an explicit contact are redrawn, since their automatically
                // chosen contact may have changed.
                if (loader.currentContact() == null) {
                    updateWidget(context, loader);
                }
            }
        }

        /**
         * Redraws from the current shared fields without recomputing them, unlike refreshAll.
         */
        public void refreshWidgets(Context context) {
            for (ContactPhotoLoader loader : widgets.values()) {
                updateWidget(context, loader);
            }
        }

        public void syncWidgetIds(Context context) {
            int[] ids = null;
            try {
                ComponentName componentName = new ComponentName(context, "com.seldezo.client.ui.WidgetProvider");
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                // If the host lookup fails, ids stays null and nothing is changed.
                ids = widgetManager.getAppWidgetIds(componentName);
            } catch (Throwable e) {
            }
            if (ids == null) {
                return;
            }

            ClientCore client = AppGlobals.getClient();
            // With no client, widgets are only registered; bindings cannot be resolved yet.
            if (client == null) {
                for (int widgetId : ids) {
                    addWidget(context, widgetId);
                }
                return;
            }

            boolean isSignedIn = client.isSignedIn();
            for (int widgetId : ids) {
                // Saved bindings are restored only while signed in or reconnecting; otherwise each
                // widget falls through to a fresh unbound loader below.
                if (isSignedIn || client.isReconnecting()) {
                    addWidget(context, widgetId);

                    Contact contact = null;
                    if (client.getAccount().isValid()) {
                        ClientSession currentAccount = AppGlobals.getCurrentAccount();
                        // The account state is read while holding the account object's monitor.
                        // Entries are keyed by the widget id as a string, as saveWidgetContacts
                        // writes them.
                        synchronized (currentAccount) {
                            JSONObject data = currentAccount.getState();
                            if (data != null) {
                                JSONObject entry = data.optJSONObject(String.valueOf(widgetId));
                                if (entry != null) {
                                    String contactName = entry.optString("contact_name");
                                    int contactType = entry.optInt("contact_type", -1);
                                    // Types 1 and 3 are looked up by name as channels; any other
                                    // type, including -1 when contact_type is missing, goes
                                    // through findByName with that type.
                                    if (contactType == 1 || contactType == 3) {
                                        contact = client.getContacts().findChannel(contactName);
                                    } else {
                                        contact = client.getContacts().findByName(contactName, contactType);
                                    }
                                }
                            }
                        }
                    }

                    if (contact != null) {
                        bindContact(context, widgetId, contact);
                        continue;
                    }
                }

                // The old loader is released and replaced, so a widget whose binding could not be
                // restored starts unbound.
                ContactPhotoLoader loader = widgets.remove(widgetId);
                if (loader != null) {
                    loader.release();
                }
                addWidget(context, widgetId);
            }
        }

        public void removeWidget(int widgetId) {
            // Removing an unknown id does nothing; a known loader is released once it leaves the
            // map.
            ContactPhotoLoader loader = widgets.remove(widgetId);
            if (loader != null) {
                loader.release();
            }
        }

        public void saveWidgetContacts() {
            // Nothing is saved without a valid account, so earlier saved bindings are not
            // overwritten by an empty set.
            if (!SeldezoClientHelper.getClient().getAccount().isValid()) {
                return;
            }

            ClientSession currentAccount = AppGlobals.getCurrentAccount();
            JSONObject allState = new JSONObject();
            // Only bound widgets are written, keyed by widget id string with contact_name and
            // contact_type, the same keys syncWidgetIds reads. A JSONException skips only that
            // widget.
            for (ContactPhotoLoader loader : widgets.values()) {
                JSONObject contactState = new JSONObject();
                Contact contact = loader.currentContact();
                if (contact != null) {
                    try {
                        contactState.put("contact_name", contact.getName());
                        contactState.put("contact_type", contact.getType());
                        allState.put(String.valueOf(loader.size), contactState);
                    } catch (JSONException e) {
                    }
                }
            }
            // The whole mapping is passed at once, so it holds only the widgets bound at this
            // moment.
            currentAccount.applyEvent(allState);
        }
}
