/*
 * Handles the result of a location permission request made for sending a location to a contact.
 * With the activity started and fine location granted, it sends the location right away. Otherwise
 * it shows a toast when showError is false, or, when the activity is started, not finishing and
 * has no dialog open, an error dialog. In that dialog, the positive button is handled by
 * AppStoreClickListener and the negative button closes it.
 */
package com.seldezo.ui;

import com.seldezo.core.Permissions;
import com.seldezo.platform.AppGlobals;

import app.roster.Contact;
import app.text2.Strings;

public final class LocationPermissionCallback implements Permissions.PermissionCallback {

    public LocationPermissionCallback(SeldezoActivity activity, Contact contact, boolean showError) {
        this.activity = activity;
        this.contact = contact;
        this.showError = showError;
    }

    public final SeldezoActivity activity;
    public final Contact contact;
    public final boolean showError;

    @Override
    public final void onPermissionResult(int state, int requestCode) {
        SeldezoActivity activity = this.activity;
        Contact contact = this.contact;
        boolean showError = this.showError;
        if(activity.isStarted() && Permissions.hasFineLocationPermission()) {
            ActivityProvider activityProvider = new ActivityProvider(activity);
            ListViews.sendLocation(activity, contact, activityProvider);
        } else if(showError == false) {
            Svc.showToast(AppGlobals.getNetworkFactory().getString("send_location_location_permission"), null);
        } else if(activity.isStarted()) {
            if(activity.isFinishing() == false) {
                if(activity.isDialogShowing2() == false) {
                    Strings strings = AppGlobals.getNetworkFactory();
                    String pm = strings.getString("location_permission_error");
                    String message = strings.getString("location_permission_error_info");
                    BaseDialog view2 = new BaseDialog(true, true, true, null);
                    view2.setMessage(message);
                    // Kept in activity.currentDialog2 so the activity tracks the open dialog.
                    activity.currentDialog2 = view2.createDialogWithView(activity, pm, null, false);
                    String ok = strings.getString("location_permission_error_app_manager");
                    view2.setPositiveButton(ok, new AppStoreClickListener(activity, view2));
                    String cancel = strings.getString("button_close");
                    view2.setNegativeButton(cancel, new DialogDismissListener(view2));
                    view2.showDialog();
                    ListViews.tagDialogView(view2.alertDialog, true);
                }
            }
        }
    }
}
