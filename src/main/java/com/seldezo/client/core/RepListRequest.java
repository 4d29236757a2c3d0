/*
 * Fetches a list of rep entries from the server in a single attempt and collects the parsed
 * results. The constructor builds the JSON command once, with per_page 100 and an optional
 * channel. buildRequest wraps those bytes as a plain or encrypted packet. onResponse turns the
 * reply into RepEntry objects that hasData and getReps expose, and marks failures through the
 * inherited finished and failed flags.
 */
package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import app.transport.api.Authenticator;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.StringHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepListRequest extends BaseConnection {
   private boolean hasData;
   private ObjectArrayList reps;
   private byte[] packet;

   public RepListRequest(ClientCore client, String channel) {
      super(client);
      StringBuilder builder = new StringBuilder();
      builder.append("{\"");
      builder.append("command");
      builder.append("\":\"");
      builder.append("rep");
      builder.append("\"");
      builder.append(",\"");
      builder.append("action");
      builder.append("\":\"");
      builder.append("rep");
      builder.append("\"");
      builder.append(",\"");
      builder.append("per_page");
      builder.append("\":100");
      // An empty channel leaves the channel key out of the JSON entirely.
      if (!StringHelper.isEmpty(channel)) {
         builder.append(",\"");
         builder.append("channel");
         builder.append("\":");
         builder.append(JSONObject.quote(channel));
      }

      builder.append("}");
      this.packet = StringUtils.toUtf8Bytes(builder.toString());
      // Only one attempt is added, and no address is set on it.
      this.attempts.add(new BaseConnection.Attempt());
   }

   @Override
   protected VoiceConnection createTransport(BaseConnection.Attempt attempt) {
      return this.newPacket(0);
   }

   @Override
   protected byte[] buildRequest(BaseConnection.Attempt attempt) {
      // Returns null when there is no attempt or transport, and also when the account is neither
      // plaintext nor has a key.
      if (attempt != null) {
         VoiceConnection transport = attempt.transport;
         if (transport != null) {
            // Plaintext accounts get an unencrypted packet; otherwise the account's authenticator
            // is required for the encrypted form.
            if (session.getAccountConfig().isPlaintext()) {
               return PacketBuilder.buildPlainPacket(
                  false, this.packet, this.authToken, transport.getProtocol(), transport.getStatusText(), this.host, null, null, null, null, null, false
               );
            }

            Authenticator key = session.getAccountConfig().getKey();
            if (key != null) {
               return PacketBuilder.buildEncryptedPacket(
                  false, this.packet, this.authToken, transport.getProtocol(), transport.getStatusText(), this.host, null, null, null, null, key, false
               );
            }
         }
      }

      return null;
   }

   @Override
   protected void onResponse(BaseConnection.Attempt attempt) {
      ProtocolParser response = attempt.response;
      int index = 0;
      attempt.failedFlag = false;
      // Only a response of type 0 is parsed; any other type, a null response, or a parse exception
      // falls through to the failure marking at the end.
      if (response != null && response.getType() == 0) {
         try {
            JSONObject json = new JSONObject(response.getBodyString());
            // A non-empty error string skips the return and so marks the request failed, while a
            // missing data array still returns as success with hasData left unchanged.
            if (StringHelper.isEmpty(json.optString("error", ""))) {
               JSONArray data = json.optJSONArray("data");
               if (data != null) {
                  this.hasData = true;
                  // An item is kept only if it has a non-empty "to" and a rep of at least 0, and
                  // its rank defaults to -1. For example {"to":"a","rep":0} becomes an entry with
                  // rep 0 and rank -1, while {"to":"a"} is dropped because rep defaults to -1.
                  for (; index < data.length(); index++) {
                     JSONObject item = data.optJSONObject(index);
                     RepListRequest.RepEntry entry = null;
                     if (item != null) {
                        String recipient = item.optString("to", null);
                        if (!StringHelper.isEmpty(recipient)) {
                           int rep = item.optInt("rep", -1);
                           if (rep >= 0) {
                              entry = new RepListRequest.RepEntry(recipient, rep, item.optInt("rank", -1));
                           }
                        }
                     }

                     if (entry != null) {
                        ObjectArrayList reps = this.reps;
                        // The list is created on the first kept entry, so getReps returns null
                        // when no entry was kept.
                        if (reps == null) {
                           this.reps = new ButtonList(entry);
                        } else {
                           reps.add(entry);
                        }
                     }
                  }
               }

               boolean hasData = this.hasData;
               // The success path returns without setting finished or failed.
               return;
            }
         } catch (Throwable e) {
            // Any exception thrown while parsing leads to the same failure marking as a bad
            // response.
            e.getClass().getName();
            e.getMessage();
         }
      }

      this.finished = true;
      this.failed = true;
      attempt.failedFlag = true;
   }

   @Override
   protected void onReadError(BaseConnection.Attempt attempt) {
      // The failed flag is set before the base class handles the error.
      this.failed = true;
      super.onReadError(attempt);
   }

   @Override
   protected void onSendError(BaseConnection.Attempt attempt) {
      this.failed = true;
      super.onSendError(attempt);
   }

   public boolean hasData() {
      return this.hasData;
   }

   public ObjectArrayList getReps() {
      return this.reps;
   }

   @Override
   protected int getTimeout() {
      return 10000;
   }

   /**
    * One parsed row: recipient comes from "to", rep is at least 0, and rank is -1 when the server
    * sent none. The constructor takes rep before rank.
    */
   public static class RepEntry {
      public String recipient;
      public int rank;
      public int rep;

      RepEntry(String recipient, int rep, int rank) {
         this.recipient = recipient;
         this.rep = rep;
         this.rank = rank;
      }
   }
}
