/*
 * Builds the JSON body of an add_to_conversation command as UTF-8 bytes for the JsonCommandRequest
 * base to send; the body carries the user ids under "users" and the conversation's name under
 * "id".
 */
package com.seldezo.client.core;

import app.roster.AdhocConversation;
import app.session.StringUtils;
import app.text.TextBuilders;

import org.json.JSONObject;

public class AdhocAddUsersRequest extends JsonCommandRequest {

    private String conversationName;
    private String[] userIds;

    protected AdhocAddUsersRequest(ClientCore client, AdhocConversation contact, String[] userIds) {
        super(client);
        this.userIds = userIds;
        this.conversationName = contact.getName();
    }

    @Override
    protected byte[] buildRequest() {
        StringBuilder b = TextBuilders.concatFiveStrings("{\"", "command", "\":\"", "add_to_conversation", "\",\"");
        b.append("users").append("\":[");
        // Commas go only between entries, so ids a and b give ["a","b"] and an empty array gives
        // []; quote escapes each id before it is appended.
        for (int i = 0; i < userIds.length; i++) {
            if (i > 0)
                b.append(",");
            b.append(JSONObject.quote(userIds[i]));
        }
        TextBuilders.appendThree(b, "],\"", "id", "\":");
        b.append(JSONObject.quote(conversationName));
        b.append("}");
        return StringUtils.toUtf8Bytes(b.toString());
    }
}
