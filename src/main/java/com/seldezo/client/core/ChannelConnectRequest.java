/*
 * Builds a channel_connect command as JSON bytes at construction time and returns those same bytes
 * from buildPayload whenever the task asks for its payload.
 */
package com.seldezo.client.core;

import com.seldezo.platform.ImageUtils;

import app.text.TextBuilders;

import org.json.JSONObject;

public class ChannelConnectRequest extends ServerRequestTask {

    /**
     * This constructor leaves requestBytes null, so buildPayload returns null unless the field is
     * set elsewhere.
     */
    ChannelConnectRequest(ClientCore client) {
        super(client);
    }

    /**
     * The command is appended unquoted, while the channel and passhash go through
     * JSONObject.quote. passhash is written only when non-empty and read_only only when true. For
     * example, channel "Team" with an empty passhash and readOnly true gives
     * {"command":"channel_connect","name":"Team","read_only":true}, with the closing brace added
     * by encodeToBytes.
     */
    byte[] buildConnectCommand(String command, String channel, String passhash, boolean readOnly) {
        StringBuilder builder = new StringBuilder();
        builder.append("{\"").append("command").append("\":\"").append(command).append("\",\"");
        builder.append("name").append("\":").append(JSONObject.quote(channel));
        if (!ImageUtils.isEmpty(passhash))
            builder.append(",\"").append("passhash").append("\":").append(JSONObject.quote(passhash));
        if (readOnly)
            builder.append(",\"").append("read_only").append("\":true");
        return TextBuilders.encodeToBytes(builder, "}");
    }

    public ChannelConnectRequest(ClientCore client, String channel, String passhash, boolean readOnly) {
        super(client);
        requestBytes = buildConnectCommand("channel_connect", channel, passhash, readOnly);
    }

    byte[] requestBytes;

    @Override
    protected byte[] buildPayload() {
        return requestBytes;
    }

}
