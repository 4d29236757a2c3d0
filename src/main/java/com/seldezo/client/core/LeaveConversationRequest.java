/*
 * Request that asks to leave one conversation, building the body
 * {"command":"leave_conversation","id":<quoted id>} as UTF-8 bytes.
 */
package com.seldezo.client.core;

import app.session.StringUtils;

import org.json.JSONObject;

public class LeaveConversationRequest extends JsonCommandRequest {
   private final String conversationId;

   protected LeaveConversationRequest(ClientCore client, String conversationId) {
      super(client);
      this.conversationId = conversationId;
   }

   @Override
   protected byte[] buildRequest() {
      // A null id yields a null body; JSONObject.quote escapes the id so quotes or backslashes in
      // it cannot break the JSON.
      return this.conversationId == null
         ? null
         : StringUtils.toUtf8Bytes(
            new StringBuilder().append("{\"").append("command").append("\":\"").append("leave_conversation").append("\",\"")
               .append("id").append("\":").append(JSONObject.quote(this.conversationId)).append("}").toString()
         );
   }
}
