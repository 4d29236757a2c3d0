/*
 * Shows one shared location on a map as a pin, an avatar marker and an accuracy circle. The
 * contact comes from the "contact" intent extra, and the location comes from a history message
 * loaded through HistoryManager by historyId, with the "recent" ChatItem as fallback. The map view
 * is created in onResume only when Google Play services are available. setupMap is tried from both
 * onMapReady and onFirstLayout and takes effect once. Each updateMapContent call redraws and
 * schedules a timer whose firing redraws again, while setData re-resolves the contact, redraws or
 * reloads the message on client events.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.Logger;
import com.seldezo.client.core.packet.HistoryUpdateEvent;
import com.seldezo.client.core.packet.StatusFilter;
import com.seldezo.core.EventDispatcher;
import com.seldezo.core.timer.TimerListener;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.DeviceInfo;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.TaskScheduler;

import app.events.Event;
import app.cache.RefCountedHandle;
import app.history.HistoryManager;
import app.history.ItemTask;
import app.history.MessageItem;
import app.history.VideoMessage;
import app.chat.item.ChatItem;
import app.chat.item.RetentionIntervals;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.roster.User;
import app.text2.Strings;
import app.device.Clock;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity extends SeldezoActivity implements OnMapReadyCallback, MapViewEx.MapEventListener, TimerListener {

    /**
     * Intent parameters:
     * <br><b>contact</b> - JSON-serialized contact, mandatory; if not available, the activity will finish
     * <br><b>recent</b> - JSON-serialized ChatItem, optional
     * <br><b>historyId</b> historyId, optional
     */

    public static final int emptyValue = 0;

    /**
     * Depth-first, pre-order search: returns root itself if it is an ImageView, otherwise the
     * first match among children in index order, or null when the subtree holds none.
     */
    private ImageView findImageView(View root) {
        if (root instanceof ImageView) {
            return (ImageView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i += 1) {
                ImageView iv = findImageView(vg.getChildAt(i));
                if (iv != null) {
                    return iv;
                }
            }
        }
        return null;
    }

    /**
     * The link is shown only when both a click handler and a link string key are set. onResume
     * sets both only for the disabled and update-required Play services results; otherwise this
     * method leaves visibility unchanged.
     */
    private void updatePlayServicesLink() {
        if (googleServicesSpanListener == null) {
            return;
        }
        if (googleServicesLinkRes == null) {
            return;
        }
        playServicesLink.setVisibility(android.view.View.VISIBLE);
        Strings strings = AppGlobals.getStrings();
        Clickify.setClickifiedText(playServicesLink, strings.getString(googleServicesLinkRes), null, googleServicesSpanListener);
    }

    /**
     * Called from both onMapReady and onFirstLayout, so it must tolerate either arriving first. It
     * returns until both mapView and googleMap are set, and mapConfigured turns every later call
     * into a no-op.
     */
    private void setupMap() {
        if (mapConfigured) {
            return;
        }
        MapViewEx map = mapView;
        if (map == null) {
            return;
        }
        GoogleMap gm = googleMap;
        if (gm == null) {
            return;
        }

        // Hide the first image view found inside the map view.
        ImageView iv = findImageView(map);
        if (iv != null) {
            iv.setVisibility(android.view.View.GONE);
        }
        gm.setOnMarkerClickListener(new MarkerClickListener(this));
        gm.setIndoorEnabled(true);
        gm.setTrafficEnabled(true);
        gm.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        UiSettings settings = gm.getUiSettings();
        if (settings != null) {
            settings.setCompassEnabled(true);
            settings.setMyLocationButtonEnabled(false);
            settings.setZoomControlsEnabled(false);
            settings.setRotateGesturesEnabled(true);
            settings.setScrollGesturesEnabled(true);
            settings.setTiltGesturesEnabled(false);
            settings.setZoomGesturesEnabled(true);
        }

        // The status layout is swapped for the map only after configuration, so any Play services
        // message stays visible until the map is usable.
        mapStatusLayout.setVisibility(View.GONE);
        mapView.setVisibility(android.view.View.VISIBLE);
        mapConfigured = true;
    }

    /**
     * Redraws the pin, the avatar marker and the accuracy circle at the current location, reusing
     * the map objects created on the first call, then schedules the next refresh. Does nothing
     * until onMapReady has stored the GoogleMap.
     */
    private void updateMapContent() {
        GoogleMap gm = googleMap;
        if (gm == null) {
            return;
        }

        double latitude;
        double longitude;
        double radius;
        VideoMessage locationMessageLocal = locationMessage;
        ChatItem historyItemLocal = historyItem;
        // A loaded locationMessage takes precedence over the historyItem passed from recents; with
        // neither, all three values are emptyValue.
        if (locationMessageLocal != null) {
            latitude = locationMessageLocal.getLatitude();
            longitude = locationMessageLocal.getLongitude();
            radius = locationMessageLocal.getAccuracy();
        }
        else if (historyItemLocal != null) {
            latitude = historyItemLocal.getLatitude();
            longitude = historyItemLocal.getLongitude();
            radius = historyItemLocal.getAccuracy();
        }
        else {
            latitude = emptyValue;
            longitude = emptyValue;
            radius = emptyValue;
        }

        ClientCore client = SeldezoClientHelper.getClient();

        // When isSelf() is true the marker shows the resolved contact; otherwise it shows the
        // signed-in account, built as a User from its username and picture id.
        Contact photoUser;
        if (isSelf()) {
            photoUser = contact;
        }
        else {
            photoUser = new User(client.getAccount().getUsername());
            photoUser.setPictureId(client.getAccount().getPictureId());
        }

        // The loader is created once. Its callback captures the photoUser of that first call and
        // reruns updateMapContent when that contact's image changes, so the marker picks up an
        // avatar that finishes loading later.
        ProfileImageLoader factory = avatarRenderer;
        if (factory == null) {
            final Contact factoryPhotoUser = photoUser;
            factory = new ProfileImageLoader();
            avatarRenderer = factory;
            factory.prepare((changedContact, key) -> {
                if (factoryPhotoUser.isSameContact(key)) {
                    updateMapContent();
                }
            }, ListViews.getDimensionPixelSize(R.dimen.contact_profile_icon_size_small));
        }
        RefCountedHandle avatarHolder;
        // No avatar is requested unless the client is set to auto-login; createContactMapMarker
        // then receives null.
        if (SeldezoClientHelper.getClient().isAutoLogin()) {
            avatarHolder = factory.createImage(photoUser, true, false, 0.0f, 0.0f);
        }
        else {
            avatarHolder = null;
        }

        LatLng location = new LatLng(latitude, longitude);

        Marker marker = pinMarker;
        if (marker == null) {
            // The pin bitmap is built only once: the drawable is scaled into a square of
            // popover_pin_size pixels on a transparent ARGB_8888 bitmap. Allocation failures,
            // including OutOfMemoryError, are caught and logged.
            Drawable pinDrawable = getResources().getDrawable(R.drawable.location_pin);
            Bitmap pinBitmap = null;
            if (pinDrawable != null) {
                int dimension = ListViews.getDimensionPixelSize(R.dimen.popover_pin_size);
                try {
                    pinBitmap = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
                }
                catch (Throwable ex) {
                    Logger.logError("Failed to create pin bitmap " + dimension + "x" + dimension, ex);
                }
                if (pinBitmap != null) {
                    Canvas canvas = new Canvas(pinBitmap);
                    pinBitmap.eraseColor(Color.TRANSPARENT);
                    pinDrawable.setBounds(0, 0, dimension, dimension);
                    pinDrawable.draw(canvas);
                    // Detaches the bitmap from the canvas once drawing is finished.
                    canvas.setBitmap(null);
                }
            }
            BitmapDescriptor pinDescriptor = BitmapDescriptorFactory.fromBitmap(pinBitmap);
            MarkerOptions options = new MarkerOptions()
                    .position(location) // Set the marker position
                    .icon(pinDescriptor)
                    .anchor(0.5f, 0.5f);

            pinMarker = gm.addMarker(options); // Add the marker to the map
            marker = pinMarker;
        }
        else {
            marker.setPosition(location);
        }

        Bitmap contactIcon = Clickify.createContactMapMarker(this, isSelf(), photoUser, historyItemLocal, locationMessageLocal, avatarHolder);

        // The handle is released right after the marker bitmap is built, so createContactMapMarker
        // must be finished with the avatar by then.
        if (avatarHolder != null) {
            avatarHolder.release();
        }

        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(contactIcon);

        marker = contactMarker;
        if (marker == null) {
            MarkerOptions options = new MarkerOptions()
                    .position(location) // Set the marker position
                    .icon(bitmapDescriptor);

            contactMarker = gm.addMarker(options); // Add the marker to the map
        }
        else {
            marker.setPosition(location);
            marker.setIcon(bitmapDescriptor);
        }

        // The radius comes from the accuracy value, and CircleOptions reads it in metres. With a
        // stroke width of 0 the circle has no outline, only the map_circle_fill_opaque fill.
        int circleColor = getResources().getColor(R.color.map_circle_fill_opaque);
        Circle circle = accuracyCircle;
        if (circle == null) {
            circle = gm.addCircle(new CircleOptions()
                    .center(location)
                    .radius(radius)
                    .strokeWidth(0)
                    .fillColor(circleColor));
            accuracyCircle = circle;
        }
        else {
            circle.setRadius(radius);
            circle.setCenter(location);
        }

        // Move the camera instantly to location
        // with a zoom of 15.
        if (timerId == 0) {
            // The camera is placed only while timerId is still 0, which holds on the first call
            // before any refresh is scheduled. Timer-driven redraws therefore leave the user's pan
            // and zoom alone.
            gm.moveCamera(CameraUpdateFactory.newLatLng(location));

            // Zoom in, animating the camera.
            gm.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 15), 1, null);
        }

        // The timestamp follows the same source precedence as the coordinates. With no item it is
        // 0, so the age passed below equals Clock.getBaseTime() itself.
        long time;
        MessageItem locationMessageX = locationMessage;
        if (locationMessageX != null) {
            time = locationMessageX.getTimestamp();
        }
        else {
            ChatItem historyItemX = historyItem;
            if (historyItemX != null) {
                time = historyItemX.getTimestamp();
            }
            else {
                time = 0;
            }
        }

        // The refresh delay depends on the item's age, base time minus timestamp. Storing the new
        // id in timerId makes any earlier timer stale, because onTimerFired ignores ids other than
        // the current one.
        long period = RetentionIntervals.INSTANCE.getRefreshDelay(Clock.getBaseTime() - time);
        timerId = TaskScheduler.getInstance().scheduleTask(period, 0, LocationActivity.this, "location activity timer");
    }

    /**
     * Reads isIncoming() with the same source precedence as the location, and returns false when
     * neither item exists. The result picks the marker's contact, the title and the lookup path in
     * resolveContact.
     */
    private boolean isSelf() {
        VideoMessage message = locationMessage;
        if (message != null) {
            return message.isIncoming();
        }

        ChatItem item = historyItem;
        if (item != null) {
            return item.isIncoming();
        }

        return false;
    }

    /**
     * Opens the location in an external map through ListViews.pickMap. The message id is passed
     * only once a message has loaded, and the historyItem may be null.
     */
    private void navigateToLocation() {
        ListViews.pickMap(
                this,
                intentContact,
                locationMessage != null ? locationMessage.getId() : null,
                historyItem,
                false);
    }

    /**
     * Skipped while a load is pending or before a contact is resolved. The load callback calls
     * this again when the activity is in the foreground.
     */
    private void trackView() {
        if (loading) {
            return;
        }

        if (contact == null) {
            return;
        }

        if (fromRecents) {
            Analytics.getInstance().trackScreen("/Recents/Location", null);
        }
        else {
            Analytics.getInstance().trackScreen("/Details/" + contact.getTypeName() + "/Location", null);
        }
    }

    /**
     * The options menu is invalidated before the null check, so onPrepareOptionsMenu rebuilds it
     * even when no contact is known yet.
     */
    private void updateTitle() {
        supportInvalidateOptionsMenu();
        if (contact == null) {
            return;
        }
        // When isSelf() is false the title is the "contacts_you" string instead of a contact name.
        setTitle((isSelf())
                ? contact.getDisplayName()
                : AppGlobals.getStrings().getString("contacts_you"));
    }

    /**
     * Sets contact, which is non-null afterwards because it falls back to intentContact. Not run
     * while loading, since the sender depends on the message being loaded.
     */
    private void resolveContact() {
        if (loading) {
            return;
        }

        Contact c;
        // For a ChannelWithSettings the contact shown is the message's sender. It is taken from
        // the message's getFile() or the history item's author, then looked up by name in the
        // contact list.
        if (isSelf() && intentContact instanceof ChannelWithSettings) {
            ChannelUser sender = null;
            VideoMessage messageX = locationMessage;
            if (messageX != null) {
                sender = messageX.getFile();
            }
            else {
                ChatItem itemX = historyItem;
                if (itemX != null) {
                    sender = itemX.getAuthor();
                }
            }

            if (sender != null) {
                Contact cFull = SeldezoClientHelper.getClient().getContacts().findByName(sender.getName(), 0);
                if (cFull == null) {
                    // An unknown sender gets a placeholder User whose display name is fullName, or
                    // "" when that is null.
                    c = new User(sender.getName(), "", 0) {
                        @Override
                        public String getDisplayName() {
                            String name = fullName;
                            return name == null ? "" : name;
                        }
                    };
                }
                else {
                    c = cFull;
                }
            }
            else {
                c = null;
            }
        }
        else {
            c = SeldezoClientHelper.getClient().getContacts().getContact(intentContact);
        }
        contact = (c != null) ? c : intentContact;
    }

    /**
     * Without a HistoryManager nothing is requested and only the contact is resolved. Otherwise
     * loading stays true until the callback, which stops setData and trackView from acting on a
     * half-loaded state.
     */
    private void loadLocation() {
        final HistoryManager historyManager = SeldezoClientHelper.getClient().getHistory();
        if (historyManager == null) {
            resolveContact();
            return;
        }
        loading = true;
        historyManager.requestWithCallback(historyId, new ItemTask() {
            @Override
            public void execute(MessageItem messageItem) {
                // If hasDialog() is false the result is dropped.
                if (!hasDialog()) {
                    return;
                }
                loading = false;
                if (messageItem instanceof VideoMessage) {

                    MessageItem oldItem = locationMessage;
                    // Listeners are notified and the message is passed to the client only on the
                    // first load. The item must also be not muted, have status 1, or have an
                    // accuracy of Integer.MAX_VALUE. The client call goes to the contact matching
                    // intentContact.
                    if (oldItem == null
                            && (!messageItem.isMuted()
                            || messageItem.getStatus() == 1
                            || messageItem.getAccuracy() == Integer.MAX_VALUE)) {
                        historyManager.notifyListeners(messageItem);

                        ClientCore client = SeldezoClientHelper.getClient();
                        Contact c = SeldezoClientHelper.getClient().getContacts().getContact(intentContact);

                        if (c != null) {
                            client.processMessage(c, messageItem);
                        }
                    }

                    locationMessage = (VideoMessage) messageItem;
                    // Order matters: the contact must be resolved from the new message before
                    // updateMapContent picks the marker contact.
                    resolveContact();
                    updateMapContent();

                    if (isForeground()) {
                        trackView();
                    }
                }
                // A history update that arrived during loading (setData type 43) set
                // pendingReload, so the load is repeated once and that update is not lost.
                if (pendingReload) {
                    pendingReload = false;
                    loadLocation();
                }
            }
        }, SeldezoBaseApplication.getInstance());
    }

    /**
     * True from the request until the load callback; resolveContact, trackView and most setData
     * cases skip their work meanwhile.
     */
    private boolean loading;
    /**
     * Set when a history update arrives mid-load and cleared by the load callback.
     */
    private boolean pendingReload;
    private ProfileImageLoader avatarRenderer;
    /**
     * Parsed from the "contact" extra, non-null once onCreate passes its check, and the fallback
     * value for contact.
     */
    private Contact intentContact;
    /**
     * Contact actually displayed, which may be the looked-up sender of a channel message.
     */
    private Contact contact;
    private String historyId;
    private boolean fromRecents;
    /**
     * Item from the "recent" extra, replaced in setData when a newer item with the same history id
     * arrives.
     */
    private ChatItem historyItem;
    private VideoMessage locationMessage;
    private RelativeLayout mapStatusLayout;
    private TextView mapStatusTextView;
    private TextView playServicesLink;
    private MapViewEx mapView;
    private GoogleMap googleMap;
    private Marker pinMarker;
    private Marker contactMarker;
    private Circle accuracyCircle;
    /**
     * Id of the latest refresh timer; 0 until the first one is scheduled.
     */
    private long timerId;

    /**
     * String key of the status text; it defaults to "location_map_not_ready" and is replaced by a
     * Play services error key in onResume.
     */
    private String googleServicesErrorResource;
    private String googleServicesLinkRes;
    private Clickify.Span.OnSpanClickHandler googleServicesSpanListener;
    /**
     * Kept from onCreate because the map view is created later, in onResume, and needs this bundle
     * for its own onCreate.
     */
    private Bundle savedState;
    private boolean mapConfigured;

    /**
     * Runs the redraw through the application's submitDelayed with zero delay. The timerId check
     * drops firings from timers that a later updateMapContent has replaced.
     */
    @Override
    public void onTimerFired(long id) {
        SeldezoBaseApplication.getInstance().submitDelayed(new Runnable() {
            @Override
            public void run() {
                if (timerId != id) {
                    return;
                }

                updateMapContent();
            }
        }, 0);
    }

    /**
     * Refreshes the title, the status text and the link once startup has finished.
     */
    @Override
    protected void onStartupComplete() {
        updateTitle();
        Strings strings = AppGlobals.getStrings();
        mapStatusTextView.setText(strings.getString(this.googleServicesErrorResource));
        updatePlayServicesLink();
    }

    /**
     * The base class sees each event first, then the activity branches on getType2(). Type 7
     * events are read as a StatusFilter and type 43 as a HistoryUpdateEvent. Every case skips its
     * work while loading, except 43, which defers a reload instead.
     */
    @Override
    public void setData(Event e) {
        super.setData(e);
        switch (e.getType2()) {
            case 7:
                if (!loading) {
                    resolveContact();
                    // Redraws only when the status change covers the displayed contact.
                    if (((StatusFilter) e).contains(contact)) {
                        updateTitle();
                        updateMapContent();
                    }
                }
                break;
            case 24:
                // Type 24 redraws only while no message is loaded, so the history item's data is
                // what gets drawn.
                if (!loading && locationMessage == null) {
                    updateMapContent();
                }
                break;
            case 55:
                if (loading) {
                    return;
                }
                if (historyItem != null) {
                    if (contact == null) {
                        resolveContact();
                    }
                    // The latest item for the contact replaces historyItem only when its history
                    // id matches. The redraw is skipped when a message is loaded, because the
                    // message takes precedence.
                    ChatItem item = SeldezoClientHelper.getClient().getMessages().getById(contact.getId());
                    if (item != null && item.getHid().equals(historyId)) {
                        historyItem = item;
                        if (locationMessage != null) {
                            break;
                        }
                        updateMapContent();
                    }
                }
                break;
            case 43:
                if (loading) {
                    pendingReload = true;
                }
                else if (locationMessage != null
                        && ((HistoryUpdateEvent) e).containsItem(locationMessage, false, true, true)) {
                    loadLocation();
                }
                break;
        }
    }

    /**
     * A missing or unparsable "contact" extra finishes the activity at once. The map view is not
     * created here; onResume does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location);

        mapStatusLayout = (RelativeLayout) findViewById(R.id.mapStatusLayout);
        mapStatusTextView = (TextView) mapStatusLayout.findViewById(R.id.mapStatusTextView);
        playServicesLink = (TextView) mapStatusLayout.findViewById(R.id.googlePlayServicesLink);

        final Intent intent = getIntent();

        String contactParam = intent.getStringExtra("contact");
        if (contactParam != null) {
            try {
                JSONObject json = new JSONObject(contactParam);
                intentContact = Contact.fromJson(json);
            }
            catch (JSONException ex) {
            }
        }
        if (intentContact == null) {
            finish();
            return;
        }

        googleServicesErrorResource = "location_map_not_ready";
        savedState = savedInstanceState;

        String recentParam = intent.getStringExtra("recent");
        historyId = intent.getStringExtra("historyId");
        // A non-empty "recent" extra marks the screen as opened from recents, and its item's
        // history id overrides the "historyId" extra.
        if (!ImageUtils.isEmpty(recentParam)) {
            fromRecents = true;
            try {
                JSONObject json = new JSONObject(recentParam);
                historyItem = ChatItem.fromJson(json);
            }
            catch (JSONException ex) {
            }
        }
        if (historyItem != null) {
            historyId = historyItem.getHid();
        }
        // With no history id there is nothing to load, and the map draws the history item, if any,
        // once it is ready.
        if (ImageUtils.isEmpty(historyId)) {
            return;
        }

        loadLocation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending refresh timer and releases the avatar loader so neither calls back
        // into a destroyed activity.
        super.onDestroy();
        contactMarker = null;
        googleServicesSpanListener = null;
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        if (avatarRenderer != null) {
            avatarRenderer.release();
            avatarRenderer = null;
        }
        if (timerId != 0) {
            TaskScheduler.getInstance().cancelTask(timerId);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Stores the map, configures it if the view is ready, then draws the current content.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        setupMap();
        updateMapContent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_navigate_to_location:
                navigateToLocation();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    /**
     * The menu is rebuilt from scratch on each prepare and holds the single always-visible "open
     * in maps" action; onCreateOptionsMenu itself adds nothing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();

        Strings strings = AppGlobals.getStrings();

        MenuItem mi = menu.add(Menu.NONE, R.id.menu_navigate_to_location, Menu.NONE, strings.getString("menu_open_maps"));
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        addActionBarItem(mi, true, true, "ic_open_in_map");

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The availability check below runs on every resume while mapView is null, that is, on the
        // first resume or after an earlier check did not create the map.
        if (mapView != null) {
            mapView.onResume();
        }
        else {
            Bundle savedInstanceState = savedState;
            Strings strings = AppGlobals.getStrings();

            // On these devices the location is handed to an external map app and the activity
            // closes without showing a map.
            if (DeviceInfo.isNokia() || DeviceInfo.isAmazonDevice()) {
                navigateToLocation();
                finish();
            }
            else {
                int isAvailable;
                try {
                    isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(SeldezoBaseApplication.getInstance());
                }
                catch (Throwable ex) {
                    // An exception from the availability check counts as an unknown result (-1)
                    // and lands in the default case below.
                    isAvailable = -1;
                }

                if (isAvailable != ConnectionResult.SUCCESS) {
                    googleServicesSpanListener = GmsLinkSpanListener.INSTANCE;
                    // Missing services also hand off to an external map app. Disabled or outdated
                    // services get a message and a link, and any other result gets only a message.
                    if (isAvailable == ConnectionResult.SERVICE_MISSING) {
                        navigateToLocation();
                        finish();
                    }
                    else {
                        switch (isAvailable) {
                            case ConnectionResult.SERVICE_DISABLED:
                                googleServicesLinkRes = "location_play_services_enable_link";
                                googleServicesErrorResource = "location_play_services_disabled";
                                break;
                            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                                googleServicesLinkRes = "location_play_services_update_link";
                                googleServicesErrorResource = "location_play_services_update_required";
                                break;
                            default:
                                googleServicesErrorResource = "location_play_services_unknown";
                                break;
                        }
                        mapStatusTextView.setText(strings.getString(googleServicesErrorResource));
                        updatePlayServicesLink();
                    }
                }
                else {
                    mapView = (MapViewEx) findViewById(R.id.mapView);
                    try {
                        // The listener is set before the view is created so that onFirstLayout
                        // reaches setupMap. getMapAsync later calls onMapReady. Any failure in
                        // this block finishes the activity.
                        mapView.setEvents(this);
                        mapView.onCreate(savedInstanceState);
                        mapView.getMapAsync(this);
                        mapView.onResume();
                    }
                    catch (Throwable ex) {
                        finish();
                    }
                }
            }
        }

        // These run on every resume, so the status text reflects whatever error key was chosen
        // above.
        trackView();
        updateTitle();
        Strings strings = AppGlobals.getStrings();
        mapStatusTextView.setText(strings.getString(googleServicesErrorResource));
        updatePlayServicesLink();
    }

    @Override
    protected void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        if (mapView != null) {
            mapView.onSaveInstanceState(outBundle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Returning true consumes the click, so the map skips its default marker behaviour of centring
     * and opening an info window.
     */
    public boolean onMarkerClick(Marker marker) {
        navigateToLocation();
        return true;
    }

    @Override
    public void onFirstLayout() {
        setupMap();
    }

    /**
     * Returning false lets MapViewEx pass taps and long presses on to the map without cancelling
     * them.
     */
    @Override
    public boolean onTap(float x, float y, boolean doubleTap) {
        return false;
    }

    @Override
    public boolean onLongPress2(float x, float y) {
        return false;
    }

    @Override
    public void onTimerEvent(long id) {
        // Hands scheduler timer events to EventDispatcher, together with this activity.
        EventDispatcher.dispatch(this, id);
    }
}
