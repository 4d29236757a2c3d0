/*
 * Sends a channel mute report as a raw command. The static builder fills a JSON object with the
 * command name, the auth token under "user", the channel, the muted flag and the member count
 * under "users_count". The constructor passes the UTF-8 bytes of that object's text to the raw
 * request base.
 */
package com.seldezo.client.core;

import app.session.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

class ChannelMuteReport extends RawCommandRequest {

    public ChannelMuteReport(ClientCore core, String authToken, String channel, boolean muted, int membersCount) throws JSONException {
        super(core, StringUtils.toUtf8Bytes(buildReport(authToken, channel, muted, membersCount).toString()));
    }

    private static JSONObject buildReport(String authToken, String channel, boolean muted, int membersCount) {
        JSONObject report = new JSONObject();
        try {
            report.put("command", "channel_report_mute");
            report.put("user", authToken);
            report.put("channel", channel);
            report.put("muted", muted);
            report.put("users_count", membersCount);
        }
        catch (JSONException ignored) {}
        return report;
    }
}
