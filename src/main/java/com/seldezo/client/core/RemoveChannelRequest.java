package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.TcpConnection;
import app.expiry.VoiceConnection;
import app.session.StringUtils;
import app.transport.api.Authenticator;
import app.text.TextBuilders;
import com.seldezo.core.ServerAddress;
import org.json.JSONObject;

/**
 * Removes a channel through the current talk server. If there is no server address, no attempt is
 * made.
 */
public class RemoveChannelRequest extends BaseConnection {
   private String channel;
   private boolean ok;
   private long serverTime;
   private int version;

   public RemoveChannelRequest(ClientCore client, String channel) {
      super(client);
      this.version = LoginServerConnector.getProtocolVersion();
      this.channel = channel;
      ServerAddress address = this.session.getTalkSession().getServerAddress();
      if (address != null) {
         this.attempts.add(new BaseConnection.Attempt(new ServerAddress(address)));
      }

   }

   /**
    * Example: name "ops", version 2 gives {"command":"remove_channel","v":2,"name":"ops"}.
    */
   private static byte[] buildRemoveCommand(String name, long version) {
      StringBuilder builder = TextBuilders.concatFiveStrings("{\"", "command", "\":\"", "remove_channel", "\",\"");
      builder.append("v").append("\":").append(version).append(",\"");
      builder.append("name").append("\":").append(JSONObject.quote(name));
      builder.append("}");
      return StringUtils.toUtf8Bytes(builder.toString());
   }

   @Override
   protected int getTimeout() {
      return 5000;
   }

   @Override
   protected VoiceConnection createTransport(BaseConnection.Attempt attempt) {
      return new TcpConnection();
   }

   @Override
   protected byte[] buildRequest(BaseConnection.Attempt attempt) {
      if (attempt != null) {
         VoiceConnection transport = attempt.transport;
         if (transport != null) {
            // The primary address is used without a talk stream. Any other address needs an active
            // talk stream, or no request is built.
            if (attempt.contact.isPrimary()) {
               return PacketBuilder.buildEncryptedPacket(true, buildRemoveCommand(this.channel, this.version), this.authToken, transport.getProtocol(), transport.getStatusText(), this.host, null, null, null, null, null, false);
            }

            Authenticator stream = this.session.getActiveTalkStream();
            if (stream != null) {
               return PacketBuilder.buildEncryptedPacket(true, buildRemoveCommand(this.channel, this.version), this.authToken, transport.getProtocol(), transport.getStatusText(), this.host, null, null, null, null, stream, false);
            }
         }
      }

      return null;
   }

   @Override
   protected void onResponse(BaseConnection.Attempt attempt) {
      ProtocolParser response = attempt.response;
      if (response != null && response.getType() == 0) {
         try {
            JSONObject json = new JSONObject(response.getBodyString());
            // Success means no "error" key. Server time (clts) is read only above version 1 and
            // defaults to -1.
            if (json.optString("error", null) == null) {
               if (this.version > 1) {
                  this.serverTime = json.optLong("clts", -1L);
               }

               this.ok = true;
            }
         } catch (Throwable e) {
            e.getClass().getName();
            e.getMessage();
         }
      }

      // Set even when the reply is unparsable or not type 0. In that case ok stays false.
      this.finished = true;
   }

   @Override
   protected void onReadError(BaseConnection.Attempt attempt) {
      this.failed = true;
      LogKt.logWarning("failed to read");
      super.onReadError(attempt);
   }

   @Override
   protected void onSendError(BaseConnection.Attempt attempt) {
      this.failed = true;
      LogKt.logWarning("failed to send");
      super.onSendError(attempt);
   }

   public long getServerTime() {
      return this.serverTime;
   }

   public int getVersion() {
      return this.version;
   }

   public boolean isSucceeded() {
      return this.ok;
   }
}
