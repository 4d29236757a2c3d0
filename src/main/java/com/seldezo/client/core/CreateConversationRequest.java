/*
 * Builds the body of a create-conversation command for the JSON request base. The member list and
 * the conversation name are written into a JSON string by hand, and each value is escaped with
 * JSONObject.quote. The result is returned as UTF-8 bytes, which the base class then wraps into a
 * packet.
 */
package com.seldezo.client.core;

import app.session.StringUtils;

import org.json.JSONObject;

public class CreateConversationRequest extends JsonCommandRequest {

    private String[] users;
    private String conversationName;

    protected CreateConversationRequest(ClientCore core, String[] users, String conversationName) {
        super(core);
        this.users = users;
        this.conversationName = conversationName;
    }

    /**
     * Called by the base class when it builds the packet, so users and conversationName must
     * already be set; users must not be null because its length is read.
     */
    @Override
    protected byte[] buildRequest() {
        String cmd = "command";
        String cmdCreate = "create_conversation";
        String cmdUsers = "users";

        // {"command":"create_conversation","users":["user1","user2"],"conversation_name":"name"}
        StringBuilder b = new StringBuilder();
        b.append("{\"");
        b.append(cmd);
        b.append("\":\"");
        b.append(cmdCreate);
        b.append("\",\"");
        b.append(cmdUsers);
        b.append("\":[");
        // An empty users array produces "users":[] and still yields valid JSON.
        int ct = users.length;
        for (int i = 0; i < ct; i++) {
            // The comma goes before every element except the first, so users {"a","b"} become
            // ["a","b"] with no trailing comma.
            if (i > 0) {
                b.append(",");
            }
            // quote adds the surrounding double quotes and escapes characters such as quotes and
            // backslashes inside the name.
            b.append(JSONObject.quote(users[i]));
        }
        b.append("],\"");

        String nameLabel = "conversation_name";
        b.append(nameLabel);
        b.append("\":");
        // A null name is passed straight to quote and the output is used as it comes back.
        b.append(JSONObject.quote(conversationName));

        b.append("}");
        return StringUtils.toUtf8Bytes(b.toString());
    }
}
