/*
 * Runs after an alert send finishes. It clears the sending flag on the owning activity and, while
 * hasDialog() is true, shows a result toast and closes the activity; the toast text is picked from
 * the send result and the recipient count.
 */
package com.seldezo.ui;

import com.lanrinex.pocid.R;
import com.seldezo.platform.App;

import app.text2.Strings;

import java.text.NumberFormat;

public final class AlertSentToastRunnable implements Runnable {
    public final SendAlertActivity.SendAlertTask activity;
    public final int sendResult;
    public final int recipientCount;
    public final boolean isDispatch;

    public AlertSentToastRunnable(SendAlertActivity.SendAlertTask activity, int sendResult, int recipientCount, boolean isDispatch) {
        this.activity = activity;
        this.sendResult = sendResult;
        this.recipientCount = recipientCount;
        this.isDispatch = isDispatch;
    }

    @Override
    public final void run() {
        // isSending is cleared first, even when the activity no longer passes hasDialog().
        activity.activity.isSending = false;
        if (activity.activity.hasDialog()) {
            activity.activity.onDialogDismissed();
            Strings strings = App.getNetworkFactory();
            String toast;
            // Results 1 and 3 pick dispatch or channel wording, 4 picks ad hoc wording, and any
            // other result shows no toast; a count above 1 picks the plural string and fills
            // %count% using the locale's number format, e.g. 1234 becomes 1,234 in a US locale.
            switch (sendResult) {
                case 1:
                case 3:
                    if (recipientCount > 1) {
                        toast = strings.getString(isDispatch ? "toast_dispatch_alert_sent_many" : "toast_channel_alert_sent_many");
                        toast = toast.replace("%count%", NumberFormat.getInstance().format(recipientCount));
                    } else {
                        toast = strings.getString(isDispatch ? "toast_dispatch_alert_sent_one" : "toast_channel_alert_sent_one");
                    }
                    break;
                case 4:
                    if (recipientCount > 1) {
                        toast = strings.getString("toast_adhoc_alert_sent_many");
                        toast = toast.replace("%count%", NumberFormat.getInstance().format(recipientCount));
                    } else {
                        toast = strings.getString("toast_adhoc_alert_sent_one");
                    }
                    break;
                default:
                    toast = null;
                    break;
            }
            if (toast != null) {
                // %name% is replaced through highlightSubstring with the alert target's display
                // name, using the white link style on a light theme and the black one otherwise.
                Svc.showToast(ListViews.highlightSubstring(toast, "%name%", ContactNames.getContactDisplayNameOrEmpty(activity.activity.alertTarget), activity.activity.isLightTheme() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link), null);
            }
            activity.activity.finish();
        }
    }
}
