package com.seldezo.client.core;

import app.device.StringHelpers;
import app.expiry.Callback;
import app.expiry.Link;
import app.session.BooleanHolder;
import com.seldezo.platform.ImageUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the reply to a channel-share request. Results go into result, failures into error.
 */
class CreateChannelCallback implements Callback {
   final MessageSharer.ShareResult result;
   final MessageSharer.ShareStatus error;
   final MessageSharer owner;
   final BooleanHolder callback;

   CreateChannelCallback(MessageSharer owner, MessageSharer.ShareResult result, MessageSharer.ShareStatus error, BooleanHolder callback) {
      this.owner = owner;
      this.result = result;
      this.error = error;
      this.callback = callback;
   }

   @Override
   public void onSuccess(Link link, byte[][] data) {
      String text = StringHelpers.joinBytesToString(data);
      if (text != null) {
         try {
            JSONObject json = new JSONObject(text);
            // On success, ID and URL default to "". The duplicate flag is read only when a URL
            // came back.
            if (json.optString("status").equalsIgnoreCase("success")) {
               this.result.shareId = json.optString("ID", "");
               this.result.url = json.optString("URL", "");
               if (!ImageUtils.isEmpty(this.result.url)) {
                  this.result.skipUpload = json.optBoolean("duplicate");
               }
            } else {
               MessageSharer.ShareStatus status = this.error;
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

      // This runs on every path, including null or malformed text. That way whoever waits on
      // owner.waiter is always released. onError does the same.
      this.callback.setEnabled(true);
      this.owner.waiter.setAndSignal();
   }

   @Override
   public void onError(Link link, int code, String message) {
      MessageSharer.ShareStatus status = this.error;
      status.code = code;
      status.message = message;
      this.callback.setEnabled(true);
      this.owner.waiter.setAndSignal();
   }
}
