/*
 * Shows a chooser of installed apps that can open a shared location, built from the activities
 * that answer a web view intent followed by those that answer a geo view intent. onCreate parses
 * the contact and an optional recent item from the intent extras. When a history id and a history
 * manager are both available, it marks loading and hands the request to a PickMapStateListener;
 * otherwise it resolves the display contact and shows the chooser at once. showAppChooser takes
 * coordinates and the label from the loaded history message, or else from the recent item, and
 * finishes when neither exists. The static isWebActivity and isGeoActivity helpers let callers
 * tell which list an entry came from.
 */
package com.seldezo.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.lanrinex.pocid.R;
import com.seldezo.platform.App;
import com.seldezo.platform.ImageUtils;

import app.history.HistoryManager;
import app.history.VideoMessage;
import app.chat.item.ChatItem;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.roster.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PickMapActivity extends SeldezoActivityBase {

    /**
     * Coordinates and label read by geoUri; they stay 0, 0 and empty until showAppChooser copies
     * them from a message.
     */
    double latitude = 0;
    double longitude = 0;
    private String placeName = "";
    Contact contact;
    /**
     * Package-visible and never assigned in this class; when non-null it takes priority over
     * recentMessage in both showAppChooser and resolveDisplayContact.
     */
    VideoMessage locationMessage;
    private ChatItem recentMessage;
    private String historyId;
    private Contact displayContact;
    /**
     * Read from the intent with a default of true; only when true does an empty app list hand the
     * location to MainActivity instead of building an empty chooser.
     */
    private boolean allowDefaultFallback;
    /**
     * True while a history request is pending; resolveDisplayContact returns without touching
     * displayContact while it is set.
     */
    boolean loading;
    private List<ResolveInfo> webActivities;
    private List<ResolveInfo> geoActivities;
    /**
     * The chooser adapter currently shown, dismissed before a new one replaces it.
     */
    MapAppsAdapter menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the window is created with it.
        setLightTheme(App.config.getLightTheme().getValue());
        setTheme(isLightTheme() ? R.style.Invisible_White : R.style.Invisible_Black);

        super.onCreate(savedInstanceState);

        SeldezoBaseApplication.getInstance().markActive();

        Intent intent = getIntent();

        // Parse the contact.
        String contactString = intent.getStringExtra("contact");
        if (contactString != null) {
            try {
                contact = Contact.fromJson(new JSONObject(contactString));
            } catch (JSONException e) {
                // Do nothing.
            }
        }
        // A missing or malformed contact extra leaves contact null and closes the activity, since
        // every later step needs it.
        if (contact == null) {
            finish();
            return;
        }

        // Parse the recent item, if any; its history id takes precedence.
        String recentString = intent.getStringExtra("recent");
        historyId = intent.getStringExtra("historyId");
        allowDefaultFallback = intent.getBooleanExtra("allowDefaultFallback", true);
        if (!ImageUtils.isEmpty(recentString)) {
            try {
                JSONObject jsonObject = new JSONObject(recentString);
                recentMessage = ChatItem.fromJson(jsonObject);
            } catch (JSONException ignored) {
                // Do nothing.
            }
        }
        // A parsed recent item replaces the historyId extra with its own hid, even when that hid
        // is empty.
        if (recentMessage != null) {
            historyId = recentMessage.getHid();
        }
        // With no id there is nothing to load, so the chooser is built from the recent item alone;
        // if that is also absent, showAppChooser just finishes.
        if (ImageUtils.isEmpty(historyId)) {
            resolveDisplayContact();
            showAppChooser();
            return;
        }

        HistoryManager historyManager = SeldezoClientHelper.getClient().getHistoryManager();
        if (historyManager == null) {
            resolveDisplayContact();
            showAppChooser();
            return;
        }

        // Load the message from the history manager.
        loading = true;
        // loading is set before the request, so any resolveDisplayContact call made while it is
        // pending has no effect.
        PickMapStateListener listener = new PickMapStateListener(this, historyManager);
        historyManager.requestWithCallback(historyId, listener, SeldezoBaseApplication.getInstance());
    }

    /**
     * The label comes from displayContact, so resolveDisplayContact has to run before this for the
     * pin to carry a name.
     */
    final void showAppChooser() {
        if (locationMessage != null) {
            latitude = locationMessage.getLatitude();
            longitude = locationMessage.getLongitude();
            placeName = ContactNames.getDisplayLabel(displayContact, locationMessage.isIncoming());
        } else if (recentMessage != null) {
            latitude = recentMessage.getLatitude();
            longitude = recentMessage.getLongitude();
            placeName = ContactNames.getDisplayLabel(displayContact, recentMessage.isIncoming());
        } else {
            finish();
            return;
        }

        // Build a list of activities to show. `webActivities` always goes first.
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse("http://www.google.com"));
        // Every activity that can view an http URL is offered; the list is kept in the field for
        // isWebActivity.
        webActivities = SeldezoBaseApplication.getInstance().getPackageManager().queryIntentActivities(webIntent, 0);
        ArrayList<ResolveInfo> activities = new ArrayList<>(webActivities);

        // Then `geoActivities`.
        Intent geoIntent = new Intent(Intent.ACTION_VIEW);
        geoIntent.setData(geoUri());
        geoActivities = SeldezoBaseApplication.getInstance().getPackageManager().queryIntentActivities(geoIntent, 0);
        // An app registered for both kinds of intent appears twice, once in each part of the list.
        activities.addAll(geoActivities);

        // If neither query found anything and fallback is allowed, the message is passed to
        // MainActivity and this activity closes; with fallback off, an empty chooser is built
        // instead.
        if (activities.isEmpty() && allowDefaultFallback) {
            if (locationMessage != null) {
                MainActivity.openLocationForHistory(this, locationMessage, displayContact);
            } else if (recentMessage != null) {
                MainActivity.openLocationForContact(this, recentMessage, displayContact);
            }
            finish();
            return;
        }

        if (menu != null) {
            menu.dismissDialog();
        }

        // Keeping the adapter in menu lets a repeat call dismiss the previous dialog first;
        // createMenuDialog may return null, in which case nothing is shown.
        MapAppsAdapter adapter = new MapAppsAdapter(this, false, true, activities);
        menu = adapter;
        Dialog dialog = adapter.createMenuDialog(this, null, R.layout.menu_check);
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Builds a geo URI with a labelled query pin and zoom 15; for latitude 48.5, longitude 2.25
     * and label Home it yields geo:48.5,2.25?q=48.5,2.25(Home)&z=15.
     */
    final Uri geoUri() {
        return Uri.parse(new StringBuilder("geo:").append(latitude).
                append(",").append(longitude).
                append("?q=").append(latitude).append(",").append(longitude).append("(").
                append(placeName).append(")&z=" + 15).toString());
    }

    /**
     * Returns true when info equals the activityInfo of an entry from the web query; returns false
     * before showAppChooser has built the list.
     */
    static boolean isWebActivity(PickMapActivity activity, ActivityInfo info) {
        if (activity.webActivities == null) {
            return false;
        }
        for (ResolveInfo resolveInfo : activity.webActivities) {
            if (resolveInfo.activityInfo.equals(info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check against the geo query results.
     */
    static boolean isGeoActivity(PickMapActivity activity, ActivityInfo info) {
        if (activity.geoActivities == null) {
            return false;
        }
        for (ResolveInfo resolveInfo : activity.geoActivities) {
            if (resolveInfo.activityInfo.equals(info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses whose name labels the pin. For an incoming message in a channel, it uses the message
     * author, found in contacts by name or wrapped in a bare User. Otherwise it uses the roster
     * entry stored for contact, falling back to contact itself.
     */
    final void resolveDisplayContact() {
        if (loading) {
            return;
        }

        boolean incoming;
        if (locationMessage != null) {
            incoming = locationMessage.isIncoming();
        } else if (recentMessage != null) {
            incoming = recentMessage.isIncoming();
        } else {
            incoming = false;
        }
        if (incoming && (contact instanceof ChannelWithSettings)) {
            Contact candidate = null;

            ChannelUser user = null;
            if (locationMessage != null) {
                // For a history message, the author is taken from getFile.
                user = locationMessage.getFile();
            } else if (recentMessage != null) {
                user = recentMessage.getAuthor();
            }

            if (user != null) {
                candidate = SeldezoClientHelper.getClient().getContacts().findByName(user.getName(), 0);
                if (candidate == null) {
                    // An author missing from the contacts gets a throwaway User whose display name
                    // is its fullName, or an empty string when that is null.
                    candidate = new User(user.getName(), "", 0) {
                        @Override
                        public String getDisplayName() {
                            String res = this.fullName;
                            if (res == null) {
                                res = "";
                            }
                            return res;
                        }
                    };
                }
            }
            // With no author at all, the channel itself labels the pin.
            if (candidate == null) {
                candidate = contact;
            }
            displayContact = candidate;
        } else {
            Contact candidate = SeldezoClientHelper.getClient().getContacts().getContact(contact);
            if (candidate == null) {
                candidate = contact;
            }
            displayContact = candidate;
        }
    }
}
