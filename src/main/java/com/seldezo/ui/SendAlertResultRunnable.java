/*
 * Applies a send-alert result on the UI. It clears the activity's sending flag first, and only if
 * the activity can host a dialog it dismisses the dialog, re-enables the root view and picks a
 * toast from the result code. Codes 1, 3 and 4 give a dispatch or channel text when isDispatch is
 * set, otherwise a failure text (adhoc for 4). Code 0 gives the call-failed text with a user
 * placeholder, and any other code shows nothing. The target's name is highlighted at the
 * placeholder.
 */
package com.seldezo.ui;

import com.lanrinex.pocid.R;
import com.seldezo.platform.AppGlobals;

import app.text2.Strings;

public final class SendAlertResultRunnable implements Runnable {
   public final SendAlertActivity.SendAlertTask task;
   public final int resultCode;
   public final boolean isDispatch;
   public final boolean showToast;

   @Override
   public final void run() {
      SendAlertActivity.SendAlertTask task = this.task;
      int resultCode = this.resultCode;
      boolean isDispatch = this.isDispatch;
      boolean showToast = this.showToast;
      task.activity.isSending = false;
      if(task.activity.hasDialog()) {
         task.activity.onDialogDismissed();
         task.activity.rootView.setEnabled(true);
         Strings strings = AppGlobals.getStrings();
         String placeholder = "%name%";
         String message;
         // showToast stays true only in the dispatch branch. For example, code 3 with isDispatch
         // and showToast shows the dispatch text as a system toast and finishes the activity,
         // while code 0 shows the call-failed text in the activity's own toast and keeps it open.
         if(resultCode != 1 && resultCode != 3 && resultCode != 4) {
            if(resultCode == 0) {
               message = AppGlobals.getStrings().getString("toast_call_alert_failed");
               placeholder = "%user%";
            } else {
               message = null;
               placeholder = null;
            }
            showToast = false;
         } else if(isDispatch) {
            message = strings.getString(showToast ? "toast_dispatch_alert_sent_none" : "toast_channel_alert_sent_none");
         } else {
            message = AppGlobals.getStrings().getString(resultCode == 4 ? "toast_adhoc_alert_failed" : "toast_channel_alert_failed");
            showToast = false;
         }

         if(message != null) {
            // Non-light themes use the black link style and light themes the white one.
            int linkStyle = R.style.TextStyle_White_Link;
            if(showToast) {
               Svc.showToast(ListViews.highlightSubstring(message, placeholder, ContactNames.getContactDisplayNameOrEmpty(task.activity.alertTarget), !task.activity.isLightTheme() ? R.style.TextStyle_Black_Link : linkStyle), null);
            } else {
               SendAlertActivity activity = task.activity;
               activity.showToast(ListViews.highlightSubstring(message, placeholder, ContactNames.getContactDisplayNameOrEmpty(activity.alertTarget), !task.activity.isLightTheme() ? R.style.TextStyle_Black_Link : linkStyle));
            }
         }

         if(showToast) {
            task.activity.finish();
         }
      }
   }

   public SendAlertResultRunnable(SendAlertActivity.SendAlertTask task, int resultCode, boolean isDispatch, boolean showToast) {
      this.task = task;
      this.resultCode = resultCode;
      this.isDispatch = isDispatch;
      this.showToast = showToast;
   }
}
