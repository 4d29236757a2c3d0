package com.seldezo.client.core;

import app.session.StringUtils;
import app.text.TextBuilders;

import org.json.JSONObject;

/**
 * Renames a conversation.
 */
public class RenameConversationCommand extends JsonCommandRequest {

    /**
     * Creates a request to rename a conversation.
     * @param client Client core.
     * @param id Target conversation ID.
     * @param name New conversation name.
     */
    protected RenameConversationCommand(ClientCore client, String id, String name) {
        super(client);
        conversationId = id;
        conversationName = name;
    }

    private final String conversationId;
    private final String conversationName;

    @Override
    protected byte[] buildRequest() {
        // Without a conversation id no request body is produced.
        if (conversationId == null)
            return null;
        // A null name is sent as an empty string.
        String name = conversationName != null ? conversationName : "";
        StringBuilder b = TextBuilders.concatFiveStrings("{\"", "command", "\":\"", "rename_conversation", "\",\"");
        // JSONObject.quote adds the surrounding quotes and escapes, giving a body like
        // {"command":"rename_conversation","id":"…","conversation_name":"…"}.
        b.append("id").append("\":").append(JSONObject.quote(conversationId)).append(",\"");
        b.append("conversation_name").append("\":").append(JSONObject.quote(name)).append("}");
        return StringUtils.toUtf8Bytes(b.toString());
    }

}
