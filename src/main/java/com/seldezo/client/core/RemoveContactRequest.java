/*
 * Builds the server command that removes a contact by name, with a channel flag when the request
 * is for a channel.
 */
package com.seldezo.client.core;

import app.text.TextBuilders;

import org.json.JSONObject;

/**
 * Sent to the server to remove a contact
 */
public class RemoveContactRequest extends ServerRequestTask {
    public RemoveContactRequest(ClientCore core, String name, boolean channel) {
        super(core);
        this.name = name;
        this.channel = channel;
    }

    private String name;
    private boolean channel;

    @Override
    protected byte[] buildPayload() {
        StringBuilder sb = new StringBuilder("{\"");
        sb.append("command");
        sb.append("\":\"");
        sb.append("remove_contact");
        sb.append("\",\"");
        sb.append("name");
        sb.append("\":");
        sb.append(JSONObject.quote(name));
        // For name "bob" and channel true the payload is
        // {"command":"remove_contact","name":"bob","channel":true}; with channel false the flag is
        // left out.
        if (channel) {
            sb.append(",\"");
            sb.append("channel");
            sb.append("\":true");
        }
        return TextBuilders.encodeToBytes(sb, "}");
    }
}
