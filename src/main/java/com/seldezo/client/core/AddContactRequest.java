package com.seldezo.client.core;

import app.text.TextBuilders;
import com.seldezo.platform.ImageUtils;
import org.json.JSONObject;

/**
 * Request that adds either a channel or an invited contact. Use forChannel or forInvite to build
 * one.
 */
public class AddContactRequest extends ServerRequestTask {
   private String name;
   private String invite;
   private boolean isChannel;
   private String passhash;

   private AddContactRequest(ClientCore client) {
      super(client);
   }

   public static AddContactRequest forChannel(ClientCore client, String name, String passhash) {
      AddContactRequest request = new AddContactRequest(client);
      request.name = name;
      request.passhash = passhash;
      request.isChannel = true;
      return request;
   }

   /**
    * isChannel stays false, so only the invite field can be emitted.
    */
   public static AddContactRequest forInvite(ClientCore client, String name, String invite) {
      AddContactRequest request = new AddContactRequest(client);
      request.name = name;
      request.invite = invite;
      return request;
   }

   @Override
   protected byte[] buildPayload() {
      // Example: forChannel(c, "ops", null) gives
      // {"command":"add_contact","name":"ops","channel":true}. An empty passhash or invite is left
      // out.
      StringBuilder builder = TextBuilders.concatFiveStrings("{\"", "command", "\":\"", "add_contact", "\",\"");
      builder.append("name");
      builder.append("\":");
      builder.append(JSONObject.quote(this.name));
      if (this.isChannel) {
         TextBuilders.appendThree(builder, ",\"", "channel", "\":true");
         if (!ImageUtils.isEmpty(this.passhash)) {
            TextBuilders.appendThree(builder, ",\"", "passhash", "\":");
            builder.append(JSONObject.quote(this.passhash));
         }
      } else if (!ImageUtils.isEmpty(this.invite)) {
         TextBuilders.appendThree(builder, ",\"", "invite", "\":");
         builder.append(JSONObject.quote(this.invite));
      }

      return TextBuilders.encodeToBytes(builder, "}");
   }
}
