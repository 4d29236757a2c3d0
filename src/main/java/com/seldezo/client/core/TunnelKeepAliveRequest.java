package com.seldezo.client.core;

import app.roster.Contact;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.VoiceConnection;
import app.session.StringUtils;
import app.text.TextBuilders;
import com.seldezo.core.ServerAddress;
import org.json.JSONObject;

/**
 * Sends one message_ka for a message id to a single address, over TCP or UDP.
 */
public class TunnelKeepAliveRequest extends BaseConnection {
   private boolean tcp;
   private boolean sent;
   private int id;
   private Contact to;

   public TunnelKeepAliveRequest(ClientCore client, Contact to, ServerAddress address, boolean tcp, int id) {
      super(client);
      this.to = to;
      this.id = id;
      this.tcp = tcp;
      BaseConnection.Attempt attempt = new BaseConnection.Attempt();
      attempt.contact = address;
      this.attempts.add(attempt);
   }

   @Override
   protected int getTimeout() {
      return 5000;
   }

   @Override
   protected VoiceConnection createTransport(BaseConnection.Attempt attempt) {
      // Same transport numbering as the disconnect request: 3 for TCP, 2 for UDP.
      return this.newPacket(this.tcp ? 3 : 2);
   }

   @Override
   protected byte[] buildRequest(BaseConnection.Attempt attempt) {
      if (attempt != null) {
         VoiceConnection transport = attempt.transport;
         if (transport != null) {
            // Example: id 42 gives {"command":"message_ka","message_id":42}. The id is a JSON
            // number.
            StringBuilder builder = TextBuilders.newBuilderWith("{\"command\":\"message_ka\",\"message_id\":");
            builder.append(this.id);
            builder.append("}");
            return PacketBuilder.buildPacketWithOptions(false, StringUtils.toUtf8Bytes(builder.toString()), this.authToken, transport.getProtocol(), transport.getStatusText(), true, this.host, this.session.getCurrentSpeakerName(), null, null, null, null, null, false);
         }
      }

      return null;
   }

   @Override
   protected void onResponse(BaseConnection.Attempt attempt) {
      ProtocolParser response = attempt.response;
      String error;
      if (response != null && response.getType() == 0) {
         error = "invalid json";
         try {
            JSONObject json = new JSONObject(response.getBodyString());
            // Only status "success" (any letter case) acknowledges. A failure reply with no error
            // key logs an empty reason.
            if (json.optString("status").equalsIgnoreCase("success")) {
               this.sent = true;
               error = "unknown";
            } else {
               error = json.optString("error", "");
            }
         } catch (Throwable e) {
            // unparsable response keeps the "invalid json" error
         }
      } else {
         error = "invalid response";
      }

      // Once acknowledged, sent stays true and later failed replies are not logged.
      if (!this.sent) {
         StringBuilder message = TextBuilders.newBuilderWith("Failed to send tunnel ka [");
         message.append(this.id);
         message.append("] to ");
         message.append(this.to);
         message.append(" (");
         String protocol;
         if (this.tcp) {
            protocol = "TCP ";
         } else {
            protocol = "UDP ";
         }

         message.append(protocol);
         message.append(attempt.contact);
         message.append("; ");
         message.append(error);
         message.append(")");
         LogKt.logWarning(message.toString());
      }

   }

   /**
    * Read and send errors are always logged, then passed on to the base class.
    */
   @Override
   protected void onReadError(BaseConnection.Attempt attempt) {
      StringBuilder message = TextBuilders.newBuilderWith("Failed to send tunnel ka [");
      message.append(this.id);
      message.append("] to ");
      message.append(this.to);
      message.append(" (");
      String protocol;
      if (this.tcp) {
         protocol = "TCP ";
      } else {
         protocol = "UDP ";
      }

      message.append(protocol);
      message.append(attempt.contact);
      message.append(", read error)");
      LogKt.logWarning(message.toString());
      super.onReadError(attempt);
   }

   @Override
   protected void onSendError(BaseConnection.Attempt attempt) {
      StringBuilder message = TextBuilders.newBuilderWith("Failed to send tunnel ka [");
      message.append(this.id);
      message.append("] to ");
      message.append(this.to);
      message.append(" (");
      String protocol;
      if (this.tcp) {
         protocol = "TCP ";
      } else {
         protocol = "UDP ";
      }

      message.append(protocol);
      message.append(attempt.contact);
      message.append(", send error)");
      LogKt.logWarning(message.toString());
      super.onSendError(attempt);
   }

   public boolean isAcknowledged() {
      return this.sent;
   }
}
