package com.seldezo.client.core;

import app.roster.Contact;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.RelayServer;
import app.expiry.VoiceConnection;
import app.session.StringUtils;
import app.text.TextBuilders;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ImageUtils;
import java.util.List;
import org.json.JSONObject;

/**
 * Sends end_message for one message id to a contact. Contacts that need no response count as done
 * once the request is written. The others count as done only when an error-free reply arrives.
 */
public class DisconnectRequest extends BaseConnection {
   private final int messageId;
   private int size;
   private boolean direct;
   private byte[] payload;
   private boolean sentDirectly = false;
   private boolean disconnectSent = false;
   private boolean lostPackets = false;
   private final Contact to;

   /**
    * Single-address form: exactly one attempt, over TCP or UDP as given. A null contact leaves the
    * payload and attempts empty.
    */
   public DisconnectRequest(ClientCore client, Contact to, int messageId, ServerAddress address, boolean tcp, int size) {
      super(client);
      this.messageId = messageId;
      this.size = size;
      this.to = to;
      if (to != null) {
         this.payload = this.buildEndMessage();
         this.direct = !to.requiresResponse();
         this.attempts.add(new BaseConnection.TransportAttempt(address, tcp));
         this.sentDirectly = true;
         LogKt.logVerbose("Sending disconnect [" + messageId + "] to " + to + " directly at (" + this.attempts + ")");
      }
   }

   /**
    * Example: id 7, name "bob", size 120 gives
    * {"command":"end_message","message_id":"7","to":"bob","size":120}. Here message_id is a JSON
    * string and size is a number.
    */
   private byte[] buildEndMessage() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("{");
      buffer.append("\"").append("command").append("\":\"").append("end_message").append("\"");
      buffer.append(",\"").append("message_id").append("\":\"").append(this.messageId).append("\"");
      buffer.append(",\"").append("to").append("\":").append(JSONObject.quote(this.to.getName()));
      buffer.append(",\"").append("size").append("\":").append(this.size);
      buffer.append("}");
      return StringUtils.toUtf8Bytes(buffer.toString());
   }

   @Override
   protected int getTimeout() {
      return 5000;
   }

   @Override
   protected VoiceConnection createTransport(BaseConnection.Attempt attempt) {
      // Single-address requests pick transport 3 for TCP and 2 for UDP. Requests built from a list
      // always use 1.
      return this.newPacket(this.sentDirectly ? (((BaseConnection.TransportAttempt)attempt).tcp ? 3 : 2) : 1);
   }

   @Override
   protected byte[] buildRequest(BaseConnection.Attempt attempt) {
      // A null attempt or transport yields no request bytes.
      if (attempt != null) {
         VoiceConnection transport = attempt.transport;
         if (transport != null) {
            return PacketBuilder.buildPacketWithOptions(false, this.payload, this.authToken, transport.getProtocol(), transport.getStatusText(), true, this.host, this.session.getCurrentSpeakerName(), null, null, null, null, null, false);
         }
      }

      return null;
   }

   @Override
   protected void onResponse(BaseConnection.Attempt attempt) {
      ProtocolParser response = attempt.response;
      String error;
      // Only type 0 replies are parsed. A reply with no "error" key gives an empty error, which
      // counts as success.
      if (response != null && response.getType() == 0) {
         error = "invalid json";
         try {
            JSONObject json = new JSONObject(response.getBodyString());
            error = json.optString("error", "");
         } catch (Throwable e) {
            // unparsable response keeps the "invalid json" error
         }
      } else {
         error = "unknown error";
      }

      if (ImageUtils.isEmpty(error)) {
         // Non-direct contacts log success here, once. Direct ones already logged when the request
         // was sent.
         if (!this.direct && !this.disconnectSent) {
            StringBuilder message = TextBuilders.newBuilderWith("Sent disconnect [");
            message.append(this.messageId);
            message.append("] to ");
            message.append(this.to);
            message.append(" at ");
            message.append(attempt.describe());
            LogKt.logVerbose(message.toString());
         }

         this.disconnectSent = true;
      } else {
         // Sticky: once any attempt reports "lost packets" (any letter case), the flag stays true.
         this.lostPackets = this.lostPackets | error.equalsIgnoreCase("lost packets");
         // After one attempt succeeds, failures from the remaining attempts are no longer logged.
         if (!this.disconnectSent) {
            StringBuilder message = TextBuilders.newBuilderWith("Failed to send disconnect [");
            message.append(this.messageId);
            message.append("] to ");
            message.append(this.to);
            message.append(" at ");
            message.append(attempt.describe());
            message.append(" (");
            message.append(error);
            message.append(")");
            LogKt.logWarning(message.toString());
         }
      }

   }

   @Override
   protected void onReadError(BaseConnection.Attempt attempt) {
      if (!this.disconnectSent) {
         StringBuilder message = TextBuilders.newBuilderWith("Failed to send disconnect [");
         message.append(this.messageId);
         message.append("] to ");
         message.append(this.to);
         message.append(" at ");
         message.append(attempt.describe());
         message.append(" (read error)");
         LogKt.logWarning(message.toString());
      }

      super.onReadError(attempt);
   }

   @Override
   protected void onReadStarted(BaseConnection.Attempt attempt) {
      // Direct contacts need no reply, so writing the request is already success.
      if (this.direct && !this.disconnectSent) {
         StringBuilder message = TextBuilders.newBuilderWith("Sent disconnect [");
         message.append(this.messageId);
         message.append("] to ");
         message.append(this.to);
         message.append(" at ");
         message.append(attempt.describe());
         LogKt.logVerbose(message.toString());
         this.disconnectSent = true;
      }
   }

   @Override
   protected void onSendError(BaseConnection.Attempt attempt) {
      StringBuilder message = TextBuilders.newBuilderWith("Failed to send disconnect [");
      message.append(this.messageId);
      message.append("] to ");
      message.append(this.to);
      message.append(" at ");
      message.append(attempt.describe());
      message.append(" (send error)");
      LogKt.logWarning(message.toString());
      super.onSendError(attempt);
   }

   public boolean hasLostPackets() {
      return this.lostPackets;
   }

   public boolean isDisconnectSent() {
      return this.disconnectSent;
   }

   /**
    * List form: size is never set here, so the payload always carries "size":0. A null contact or
    * list leaves no attempts.
    */
   public DisconnectRequest(ClientCore client, Contact to, int messageId, List<ServerAddress> addresses) {
      super(client);
      this.messageId = messageId;
      this.to = to;
      if (to != null && addresses != null) {
         this.payload = this.buildEndMessage();
         this.direct = !to.requiresResponse();

         for (ServerAddress address : addresses) {
            // Each address gets a UDP attempt unless the relay is TCP-only. It gets a TCP attempt
            // only if its priority is above 10. So priority 10 under TCP-only gets no attempt.
            if (!RelayServer.getInstance().isTcpOnly()) {
               this.attempts.add(new BaseConnection.TransportAttempt(address, false));
            }

            if (address.getPriority() > 10) {
               this.attempts.add(new BaseConnection.TransportAttempt(address, true));
            }
         }

         LogKt.logVerbose(TextBuilders.newBuilderWith("Sending disconnect [").append(this.messageId).append("] to ").append(to).append(" at (").append(this.attempts).append(")").toString());
      }
   }
}
