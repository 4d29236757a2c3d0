/*
 * Acquires the device location for one contact and sends it once the user confirms. onCreate
 * either builds a request around the callback that ListViews leaves, or recovers a request that a
 * recreated instance saved. It then starts a LocationProvider fix and runs the mesh or alert
 * permission check before handing off to the client's offline check. LocationResultListener
 * callbacks deliver the fix. A fix that arrives before confirmation is held in pendingLocation,
 * and onConfirmClicked sends it. Requests outlive configuration changes through a static map keyed
 * by the saving instance's hashCode, and finish() removes the entry.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.ClientCore;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.DeviceInfo;
import com.seldezo.platform.LocationProvider;
import com.seldezo.platform.LocationResultListener;

import app.location.LocationError;
import app.roster.Contact;
import app.session.BooleanHolder;
import app.session.StringHolder;
import app.text.TextBuilders;

import java.util.HashMap;
import java.util.Map;

public class SendLocationActivity extends SeldezoActivityBase implements LocationResultListener {
    public static final int NO_REQUEST_ID = 0;

    /**
     * Process-wide and created lazily in onSaveInstanceState, so it stays null until some instance
     * saves state. An entry leaves the map when the recreated instance restores it in onCreate, or
     * when finish() or takeSavedRequest() runs on the instance that saved it.
     */
    private static Map<Integer, LocationRequest2> pendingRequests;

    /**
     * The old and new activity instance share one request across recreation, so its two flags
     * carry state that the activity's own fields lose.
     */
    private static class LocationRequest2 {
        public LocationRequest2(ListViews.SendLocationCallback source, Contact contact) {
            this.source = source;
            this.contact = contact;
        }

        private final ListViews.SendLocationCallback source;
        private final Contact contact;
        /**
         * Once true, onLocationResolved ignores any further fix. onDestroy sets it outside
         * configuration changes, and so does the acquiring dialog's cancel action.
         */
        private boolean acquired;
        /**
         * Set only through cancel(), which onConfirmClicked calls. While true, onLocationResolved
         * sends a fix immediately instead of holding it.
         */
        private boolean cancelled;

        public void markAcquired() {
            acquired = true;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isAcquired() {
            return acquired;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public Contact getContact() {
            return contact;
        }

        public ListViews.SendLocationCallback getSource() {
            return source;
        }
    }

    /**
     * Сохраняет данные о местоположении, полученные до подтверждения запроса.
     */
    private static class PendingLocation {
        PendingLocation(
                Contact contact,
                double latitude,
                double longitude,
                String text,
                double accuracy) {
            this.contact = contact;
            this.latitude = latitude;
            this.longitude = longitude;
            this.text = text;
            this.accuracy = accuracy;
        }

        Contact contact;
        double latitude;
        double longitude;
        String text;
        double accuracy;
    }

    /**
     * Delivers results back to this activity. onDestroy cancels it and sets it to null, and
     * onRequestStarted checks for that null.
     */
    private LocationProvider timeoutTimer;
    private LocationRequest2 request;
    /**
     * Holds the most recent fix that arrived before confirmation; a later fix overwrites it.
     */
    private PendingLocation pendingLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the window. Clearing both
        // backgrounds leaves the window with no drawn background.
        setLightTheme(AppGlobals.config.getLightTheme().getValue());
        setTheme(isLightTheme() ? R.style.Invisible_White : R.style.Invisible_Black);
        super.onCreate(savedInstanceState);
        // Paired with markInactive in onDestroy.
        SeldezoBaseApplication.getInstance().markActive();
        getWindow().setBackgroundDrawable(null);
        getWindow().getDecorView().setBackgroundDrawable(null);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // The contact comes from the "contactId" extra. An id that resolves to no contact closes
        // the activity.
        Contact contact = SeldezoClientHelper.getClient().getContacts().findById(intent.getStringExtra("contactId"));
        if (contact == null) {
            finish();
            return;
        }
        // A recreated activity takes over its predecessor's request by the saved id. A fresh start
        // pops the callback left by ListViews.
        if (savedInstanceState != null) {
            if (pendingRequests != null) {
                request = pendingRequests.remove(savedInstanceState.getInt("id"));
            }
        } else {
            request = new LocationRequest2(ListViews.popLocationCallback(), contact);
        }
        // Without a request, for example when the saved id is no longer in the static map, there
        // is nothing to serve and the activity closes.
        if (request == null) {
            finish();
            return;
        }
        timeoutTimer = new LocationProvider(request.getContact(), this, 20000L);
        if (request != null && timeoutTimer != null) {
            timeoutTimer.startFix(false);
        }
        // A restored request that was already confirmed skips the permission checks. It re-arms
        // the timeout and shows the acquiring dialog again.
        if (request.isCancelled()) {
            stopTimeout();
            confirmCancelWhileAcquiring();
        } else {
            BooleanHolder responseEnabled = new BooleanHolder();
            StringHolder errorText = new StringHolder();
            Contact c = request.getContact();
            if (c == null) {
                finish();
                return;
            }
            ClientCore client = TextBuilders.getAppCore();
            // Contacts that allow mesh go through the location check; all others go through the
            // alert check.
            boolean result = c.isMeshAllowed(client.isCurrentUserAdmin()) ?
                    SeldezoActivity.canSendLocation(c, responseEnabled, errorText, false) :
                    SeldezoActivity.canSendAlert(c, responseEnabled, errorText, false, true);
            // Both the check result and the response flag must hold. Otherwise a non-null error
            // text is shown as a toast, and the activity is not finished here.
            if (result && responseEnabled.isEnabled()) {
                ShowSendLocationTask task = new ShowSendLocationTask(this, c);
                SendLocationSignInToast notSigned2In = new SendLocationSignInToast(this, c);
                SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
                // The same mesh test as above picks the offline check that matches the permission
                // check already run.
                if (c.isMeshAllowed(client.isCurrentUserAdmin())) {
                    client.checkOfflineLocation(c, app, task, notSigned2In);
                } else {
                    client.checkOfflineAlert(c, app, task, notSigned2In);
                }
            } else {
                if (errorText.getValue() != null) {
                    showToast(errorText.getValue());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (request != null && !isChangingConfigurations()) {
            // Marks the request done so that a fix arriving after destruction is not sent. A
            // request saved for the instance recreated on a configuration change stays open.
            request.markAcquired();
        }
        dismissDialog();
        SeldezoBaseApplication.getInstance().markInactive();
        // Nulling the provider makes a later onRequestStarted return early.
        if (timeoutTimer != null) {
            timeoutTimer.cancelFix();
            timeoutTimer = null;
        }
        request = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (request == null) {
            return;
        }
        // The cast assumes the callback's activity is a SeldezoActivity. The runnable hiding its
        // progress is posted with a delay of 20.
        SeldezoActivity activity = (SeldezoActivity)request.getSource().getActivity();
        if (activity == null) {
            return;
        }
        SeldezoBaseApplication.getInstance().postDelayedRunnable(new HideProgressRunnable(activity), 20);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (request == null) {
            return;
        }
        SeldezoActivity activity = (SeldezoActivity)request.getSource().getActivity();
        if (activity != null) {
            // Marks the source activity busy while this one is in front; onPause posts the
            // matching hide.
            activity.setBusy(true);
        }
    }

    @SuppressLint("UseSparseArrays")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (request == null) {
            return;
        }
        // Keyed by this instance's hashCode. The same number goes into the bundle as "id", so the
        // recreated instance can remove exactly this entry in onCreate.
        if (pendingRequests == null) {
            pendingRequests = new HashMap<Integer, LocationRequest2>();
        }
        pendingRequests.put(hashCode(), request);
        outState.putInt("id", hashCode());
    }

    /**
     * Removes the entry saved under this instance's own hashCode. The entry is returned when the
     * field request is null, and it is no longer in the map afterwards.
     */
    private LocationRequest2 takeSavedRequest() {
        if (pendingRequests == null) {
            return null;
        }
        return pendingRequests.remove(hashCode());
    }

    private void stopTimeout() {
        // Starts the fix timeout (startFix(false) left it off) only once the request has been confirmed.
        if (timeoutTimer != null && request != null && request.isCancelled()) {
            timeoutTimer.scheduleTimeout();
        }
    }

    /**
     * Runs only for a confirmed request. The dialog's cancel action marks the request acquired
     * before finishing, so a fix that arrives later is dropped.
     */
    private void confirmCancelWhileAcquiring() {
        if (request == null || !request.isCancelled()) {
            return;
        }
        showMessageWithCancel(AppGlobals.getNetworkFactory().getString("send_location_acquiring_signal"),
                () -> {
                    if (request != null) {
                        request.markAcquired();
                    }
                    finish();
                }
        );
    }

    @Override
    public void onLocationResolved(
            Contact contact, double latitude, double longitude, String text, double accuracy) {
        if (isFinishing()) {
            return;
        }
        // Falls back to the request this instance saved when the field is already null, which
        // consumes the saved entry.
        LocationRequest2 r = request != null ? request : takeSavedRequest();
        if (r != null && !r.isAcquired()) {
            // Confirmed: the fix is sent and the activity closes. Not yet confirmed: the fix is
            // kept for onConfirmClicked.
            if (r.isCancelled()) {
                MainActivity.sendLocation(contact, latitude, longitude, text, accuracy, null);
                finish();
            } else {
                pendingLocation = new PendingLocation(
                        contact, latitude, longitude, text, accuracy);
            }
        }
    }

    @Override
    public void onError(LocationError err) {
        // Errors that arrive while the activity is not in the foreground are ignored, and it stays
        // open.
        if (isFinishing() || !isForeground()) {
            return;
        }
        // The toast text depends on whether location is switched on at the device level.
        Svc.showToast(AppGlobals.getNetworkFactory().getString(
                !DeviceInfo.isLocationEnabled() ?
                        "send_location_disabled_error" :
                        "send_location_unknown_error"), null);
        finish();
    }

    @Override
    public void onRequestStarted() {
        if (isFinishing()) {
            return;
        }
        // Shows the timeout toast and closes whenever a request exists and the provider is still
        // live.
        LocationRequest2 r = request != null ? request : takeSavedRequest();
        if (r == null) {
            return;
        }
        if (timeoutTimer == null) {
            return;
        }
        Svc.showToast(AppGlobals.getNetworkFactory().getString("send_location_timeout_error"), null);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Убираем запрос из хеш-таблицы
        takeSavedRequest();
    }

    public void onConfirmClicked(DialogInterface dialog, int which) {
        dismissDialog();
        if (request == null) {
            return;
        }
        // Setting the flag first makes confirmCancelWhileAcquiring show its dialog. Then either
        // the held fix is sent at once, or the timeout is armed to wait for one.
        request.cancel();
        confirmCancelWhileAcquiring();
        if (pendingLocation == null) {
            stopTimeout();
        } else {
            MainActivity.sendLocation(
                    pendingLocation.contact,
                    pendingLocation.latitude,
                    pendingLocation.longitude,
                    pendingLocation.text,
                    pendingLocation.accuracy,
                    null);
            finish();
        }
    }

    @Override
    public void onRequestFinished() {
    }
}
