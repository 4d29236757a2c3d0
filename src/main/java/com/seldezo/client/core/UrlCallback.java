package com.seldezo.client.core;

import app.device.StringHelpers;
import app.expiry.Callback;
import app.expiry.Link;
import app.session.BooleanHolder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a reply that should carry a URL. The URL goes into urlHolder[0] and failures into
 * result.
 */
class UrlCallback implements Callback {
   final String[] urlHolder;
   final MessageSharer.ShareStatus result;
   final MessageSharer owner;
   final BooleanHolder callback;

   UrlCallback(MessageSharer owner, String[] urlHolder, MessageSharer.ShareStatus result, BooleanHolder callback) {
      this.owner = owner;
      this.urlHolder = urlHolder;
      this.result = result;
      this.callback = callback;
   }

   @Override
   public void onSuccess(Link link, byte[][] data) {
      String text = StringHelpers.joinBytesToString(data);
      if (text != null) {
         try {
            JSONObject json = new JSONObject(text);
            if (json.optString("status").equalsIgnoreCase("success")) {
               // A success reply without a URL stores "".
               this.urlHolder[0] = json.optString("URL", "");
            } else {
               MessageSharer.ShareStatus status = this.result;
               // A missing error code reads as 0 and a missing message as "".
               int code = json.optInt("error");
               String message = json.optString("message");
               status.code = code;
               status.message = message;
            }
         } catch (JSONException e) {
            // malformed response leaves the result untouched
         }
      }

      // Runs on every path, including null or malformed text, so owner.waiter is always released.
      // onError does the same.
      this.callback.setEnabled(true);
      this.owner.waiter.setAndSignal();
   }

   @Override
   public void onError(Link link, int code, String message) {
      MessageSharer.ShareStatus status = this.result;
      status.code = code;
      status.message = message;
      this.callback.setEnabled(true);
      this.owner.waiter.setAndSignal();
   }
}
