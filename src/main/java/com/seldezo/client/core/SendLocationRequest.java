/*
 * Sends the user's location to one contact, trying each target address chosen in the constructor.
 * For contacts of type 0 in one of the handled statuses, the message is encrypted and aimed at an
 * alternate address, the offline location, or the contact's addresses, with routes logged as UDP.
 * Any other contact type gets an unencrypted attempt for every address, logged as TCP. The
 * constructor also logs the route and builds the send_location JSON once. buildRequest wraps that
 * JSON for each attempt and picks the key. onResponse records the error, request id and recipient
 * count that the getters return.
 */
package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.roster.Contact;
import app.session.StringUtils;
import app.transport.api.Authenticator;
import app.transport.api.Codec;
import com.seldezo.client.core.dispatch.DispatchRequest;
import com.seldezo.core.Labeled;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.StringHelper;

import org.json.JSONObject;

public class SendLocationRequest extends BaseConnection {
   private final double accuracy;
   private final Labeled author;
   private final Contact contact;
   private final Codec encryptor;
   private final String emergencyId;
   private String error;
   /**
    * True only for type-0 contacts with a handled status; it selects the keyed packet form in
    * buildRequest and the word "encrypted" in the log.
    */
   private boolean encrypted;
   private final double latitude;
   private final String locationLabel;
   private final double longitude;
   private final byte[] message;
   private int recipientCount;
   private long requestId;
   private boolean sent;
   /**
    * Set only when an alternate address was found; it switches the key lookup to the account's
    * authenticator for that address and renames the time field to "timestamp".
    */
   private boolean useAlternate;

   public SendLocationRequest(
      ClientCore client, Codec encryptor, String uid, Contact contact, double latitude, double longitude, String locationLabel, double accuracy, long timestamp, boolean allowAlternate, boolean strict, String emergencyId, Labeled author
   ) {
      super(client);
      // Number of attempts added, used to place separators in the route text and to choose between
      // the send log and the offline warning.
      int count = 0;
      this.encrypted = false;
      this.useAlternate = false;
      this.encryptor = encryptor;
      this.contact = contact;
      this.latitude = latitude;
      this.longitude = longitude;
      // A null label becomes an empty string before it is quoted into the rgl field.
      if (locationLabel == null) {
         locationLabel = "";
      }

      this.locationLabel = locationLabel;
      this.accuracy = accuracy;
      this.emergencyId = emergencyId;
      this.author = author;
      StringBuilder route = new StringBuilder();
      if (contact.getType() == 0) {
         int status = contact.getStatus();
         // Any other status for a type-0 contact adds no attempts and leaves encrypted false, so
         // only the offline warning is logged.
         if (status == 1 || status == 2 || status == 4 || status == 3 || status == 5) {
            String via;
            ServerAddress direct;
            // Status 1 never uses an alternate address, and in the loop below it accepts every
            // address regardless of priority.
            if (status == 1) {
               via = "through offline location";
               direct = null;
            } else if (allowAlternate && !contact.isReachable(strict)) {
               direct = contact.getAlternateAddress();
               if (direct != null) {
                  this.useAlternate = true;
                  via = "through alternate location";
               } else {
                  via = "directly at";
               }
            } else {
               via = "directly at";
               direct = null;
            }

            this.encrypted = true;
            // An alternate address becomes the only attempt, so the contact's normal address list
            // is not used at all.
            if (direct != null) {
               BaseConnection.Attempt attempt = new BaseConnection.Attempt();
               attempt.contact = direct;
               this.attempts.add(attempt);
               route.append(via);
               route.append(" [UDP ");
               route.append(attempt.contact);
               route.append("]");
               count = 1;
            } else {
               route.append(via);
               route.append(" [");

               for (ServerAddress address : contact.getAddresses()) {
                  // All addresses are taken when the contact accepts all or the status is 1;
                  // otherwise only those with priority 30. For example, with priorities 10 and 30
                  // and neither condition holding, one attempt is added.
                  if (contact.acceptsAllAddresses() || status == 1 || address.getPriority() == 30) {
                     BaseConnection.Attempt attempt = new BaseConnection.Attempt();
                     attempt.contact = address;
                     this.attempts.add(attempt);
                     ++count;
                     String separator = "";
                     if (count > 1) {
                        separator = ", ";
                     }

                     route.append(separator);
                     route.append("UDP ");
                     route.append(attempt.contact);
                  }
               }

               route.append("]");
            }
         }
      } else {
         // Contacts of any other type are not encrypted and get one attempt per address; their
         // route text has no leading via phrase.
         route.append(" [");

         for (ServerAddress address : contact.getAddresses()) {
            BaseConnection.Attempt attempt = new BaseConnection.Attempt();
            attempt.contact = address;
            this.attempts.add(attempt);
            ++count;
            if (count > 1) {
               route.append(", ");
            }

            route.append("TCP ");
            route.append(attempt.contact);
         }

         route.append("]");
      }

      // With no attempts, for instance when the contact has no addresses, only a warning is logged
      // here.
      if (count > 0) {
         String kind;
         if (this.encrypted) {
            kind = "encrypted";
         } else {
            kind = "plaintext";
         }

         Logger.info(new StringBuilder("Sending ").append(kind).append(" location to ").append(contact).append(" ").append((Object) route).toString());
      } else {
         Logger.warn("Can't send location to offline " + contact);
      }

      StringBuffer buffer = new StringBuffer();
      buffer.append("{\"");
      buffer.append("command");
      buffer.append("\":\"");
      buffer.append("send_location");
      buffer.append("\",\"");
      buffer.append("rgl");
      buffer.append("\":");
      buffer.append(JSONObject.quote(this.locationLabel));
      buffer.append(",\"");
      buffer.append("latitude");
      buffer.append("\":");
      buffer.append(this.latitude);
      buffer.append(",\"");
      buffer.append("longitude");
      buffer.append("\":");
      buffer.append(this.longitude);
      buffer.append(",\"");
      buffer.append("acc");
      buffer.append("\":");
      buffer.append(this.accuracy);
      buffer.append(",\"");
      buffer.append("to");
      buffer.append("\":");
      Contact recipient = this.contact;
      String recipientName;
      if (recipient != null) {
         recipientName = recipient.getName();
      } else {
         recipientName = null;
      }

      buffer.append(JSONObject.quote(recipientName));
      buffer.append(",\"");
      buffer.append("author_full_name");
      buffer.append("\":");
      buffer.append(JSONObject.quote(this.author.getDisplayName().toString()));
      buffer.append(",\"");
      buffer.append("id");
      buffer.append("\":");
      // The id field is the value of getTalkState().getState(), appended without quotes.
      buffer.append(client.getTalkState().getState());
      if (!StringHelper.isEmpty(this.emergencyId)) {
         buffer.append(",\"");
         buffer.append("emergency_id");
         buffer.append("\":");
         buffer.append(JSONObject.quote(this.emergencyId));
      }

      // The call-id fragment for the contact is appended as returned, between the other fields.
      buffer.append(DispatchRequest.buildCallIdJson(this.contact));
      if (uid != null) {
         buffer.append(",\"");
         buffer.append("uid");
         buffer.append("\":");
         buffer.append(JSONObject.quote(uid));
      }

      buffer.append(",\"");
      String timeKey;
      // The name of the time field depends on the route: "timestamp" for the alternate address,
      // "sts" otherwise.
      if (this.useAlternate) {
         timeKey = "timestamp";
      } else {
         timeKey = "sts";
      }

      buffer.append(timeKey);
      buffer.append("\":");
      // Integer division by 1000 truncates, so 123456 becomes 123.
      buffer.append(timestamp / 1000L);
      buffer.append("}");
      this.message = StringUtils.toUtf8Bytes(buffer.toString());
   }

   @Override
   protected VoiceConnection createTransport(BaseConnection.Attempt attempt) {
      return this.newPacket(1);
   }

   @Override
   protected byte[] buildRequest(BaseConnection.Attempt attempt) {
      // Null is returned when the attempt, its transport or the contact is missing.
      if (attempt == null) {
         return null;
      } else {
         VoiceConnection transport = attempt.transport;
         Contact contact = this.contact;
         if (transport != null && contact != null) {
            byte[] packet;
            if (this.encrypted) {
               Authenticator key;
               // Alternate routes use the account's authenticator for that address. Direct routes
               // use the contact's stored key, and on the first use they build one and store it on
               // the contact.
               if (this.useAlternate) {
                  key = session.getAccountConfig().findAuthenticator(attempt.contact);
               } else {
                  key = contact.getMediaState();
                  if (key == null) {
                     key = session.buildContactInfo(contact);
                     contact.setAuthenticator(key);
                  }
               }

               // Without a key the attempt is logged as failed and returns null; it does not fall
               // back to an unencrypted packet.
               if (key == null) {
                  ServerAddress address = attempt.contact;
                  StringBuilder text = new StringBuilder();
                  text.append("Failed to send location to ");
                  text.append(contact);
                  text.append(" (");
                  text.append(address);
                  text.append(", no public key)");
                  Logger.warn(text.toString());
                  packet = null;
               } else {
                  packet = PacketBuilder.buildPacketWithOptions(
                     false, this.message, this.authToken, transport.getProtocol(), transport.getStatusText(), true, this.host, this.session.getCurrentSpeakerName(), null, null, null, key, this.encryptor, false
                  );
               }

               return packet;
            } else {
               return PacketBuilder.buildPacketWithOptions(
                  false, this.message, this.authToken, transport.getProtocol(), transport.getStatusText(), true, this.host, this.session.getCurrentSpeakerName(), null, null, null, null, null, false
               );
            }
         } else {
            return null;
         }
      }
   }

   @Override
   protected void onResponse(BaseConnection.Attempt attempt) {
      boolean success = false;
      ProtocolParser response = attempt.response;
      // Only type-0 responses are parsed; any other type, or no response, is recorded as
      // "unrecognized content".
      if (response != null && response.getType() == 0) {
         try {
            JSONObject json = new JSONObject(response.getBodyString());
            // The error defaults to an empty string, and only an empty error counts as success;
            // rid and recipients default to 0 when absent.
            this.error = json.optString("error", "");
            this.requestId = json.optLong("rid");
            this.recipientCount = json.optInt("recipients");
            if (this.error.length() == 0) {
               success = true;
            }
         } catch (Throwable e) {
            // A body that is not valid JSON leaves "can't parse" as the error and does not touch
            // rid or recipients.
            this.error = "can't parse";
         }
      } else {
         this.error = "unrecognized content";
      }

      // sent is only ever set to true, so after any attempt succeeds it stays true, even if a
      // later attempt logs a failure and overwrites the error.
      if (success) {
         this.sent = true;
         Logger.info(new StringBuilder("Sent location to ").append(this.contact).append(" (").append(attempt.contact).append(")").toString());
      } else {
         Logger.warn(new StringBuilder("Failed to send location to ").append(this.contact).append(" (").append(attempt.contact).append(", error: ")
            .append(this.error).append(")").toString());
      }
   }

   public String getError() {
      return this.error;
   }

   public int getRecipientCount() {
      return this.recipientCount;
   }

   public long getRequestId() {
      return this.requestId;
   }

   public boolean isSent() {
      return this.sent;
   }

   @Override
   protected int getTimeout() {
      // The timeout is 5000, half the 10000 that RepListRequest returns.
      return 5000;
   }
}
