/*
 * Builds edit_buddy_list request bytes, with one static factory per setting of a channel or user.
 * Each factory fills the private payload that buildPayload later returns to the base task. All
 * factories go through buildEditBuddyListPayload, which puts a single key and value inside a value
 * object. The constructor is private, so instances come only from the factories.
 */
package com.seldezo.client.core;

import app.roster.ChannelWithSettings;
import app.roster.User;
import app.text.TextBuilders;
import com.seldezo.platform.ImageUtils;

import org.json.JSONObject;

public class EditBuddyListCommand extends ServerRequestTask {
    private EditBuddyListCommand(ClientCore owner) {
        super(owner);
    }

    public static EditBuddyListCommand createIgnoreUntrusted(ClientCore owner, ChannelWithSettings channel, boolean value) {
        EditBuddyListCommand command = new EditBuddyListCommand(owner);
        command.payload = buildEditBuddyListPayload("channel", channel.getName(), "ignore_untrusted", value ? "true" : "false");
        return command;
    }

    /**
     * Produces {"command":"edit_buddy_list","item":<item>,"name":<name>,"value":{"<key>":<value>}}
     * as bytes. Item and name are JSON-quoted here. Key and value are inserted as given, so value
     * must already be JSON text: true, false, null or a quoted string.
     */
    private static byte[] buildEditBuddyListPayload(String item, String name, String key, String value) {
        StringBuilder b = TextBuilders.concatFiveStrings("{\"", "command", "\":\"", "edit_buddy_list", "\",\"");
        b.append("item").append("\":");
        b.append(JSONObject.quote(item));
        b.append(",\"").append("name").append("\":");
        b.append(JSONObject.quote(name));
        b.append(",\"").append("value").append("\":{");
        TextBuilders.appendFour(b, "\"", key, "\":", value);
        return TextBuilders.encodeToBytes(b, "}}");
    }

    public static EditBuddyListCommand createImages(ClientCore owner, ChannelWithSettings channel, boolean value) {
        EditBuddyListCommand command = new EditBuddyListCommand(owner);
        command.payload = buildEditBuddyListPayload("channel", channel.getName(), "images", value ? "true" : "false");
        return command;
    }

    public static EditBuddyListCommand createAllowTextMessages(ClientCore owner, ChannelWithSettings name, boolean value) {
        EditBuddyListCommand command = new EditBuddyListCommand(owner);
        command.payload = buildEditBuddyListPayload("channel", name.getName(), "allow_text_messages", value ? "true" : "false");
        return command;
    }

    public static EditBuddyListCommand createFullName(ClientCore owner, ChannelWithSettings name, String value) {
        EditBuddyListCommand command = new EditBuddyListCommand(owner);
        // A null full name is sent as an empty JSON string rather than as null.
        command.payload = buildEditBuddyListPayload("channel", name.getName(), "full_name", JSONObject.quote(value != null ? value : ""));
        return command;
    }

    public static EditBuddyListCommand createUserFullName(ClientCore owner, User user, String value) {
        EditBuddyListCommand command = new EditBuddyListCommand(owner);
        command.payload = buildEditBuddyListPayload("user", user.getName(), "full_name", JSONObject.quote(value != null ? value : ""));
        return command;
    }

    public static EditBuddyListCommand createPasswordOnlyHash(ClientCore owner, ChannelWithSettings channel, String hash) {
        EditBuddyListCommand command = new EditBuddyListCommand(owner);
        // A null or empty hash sends a literal JSON null instead of a quoted string.
        command.payload = buildEditBuddyListPayload("channel", channel.getName(), "passwordonlyhash", ImageUtils.isEmpty(hash) ? "null" : JSONObject.quote(hash));
        return command;
    }

    @Override
    protected byte[] buildPayload() {
        return this.payload;
    }

    private byte[] payload;
}
