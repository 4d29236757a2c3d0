/*
 * Fetches details for a set of usernames in one channel over a TCP request and keeps the reply as
 * a name-ordered list of BlockedUser records. A constructor queues one attempt aimed at the talk
 * session's current server address. buildRequest then frames a channel_user_details JSON command,
 * and onResponse parses the reply's "users" array into blockedUsers and sets loaded.
 * getBlockedUser searches that list with the same comparator used to insert into it, so it finds
 * nothing until a response has been parsed. Read and send errors mark the request failed.
 */
package com.seldezo.client.core;

import com.seldezo.core.AudioUtils;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

import app.device.ObjectComparator;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.TcpConnection;
import app.expiry.VoiceConnection;
import app.roster.ChannelUser;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import app.text.TextBuilders;
import app.transport.api.Authenticator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlockedUsersRequest extends BaseConnection {

    /**
     * An attempt is added only when the talk session has a server address; without one the
     * attempts list stays empty.
     */
    public BlockedUsersRequest(ClientCore core, String channel, ObjectArrayList usernames) {
        super(core);
        channelName = channel;
        this.usernames = usernames;
        ServerAddress addr = core.getTalkSession().getServerAddress();
        if (addr != null)
            attempts.add(new Attempt(new ServerAddress(addr)));
    }

    public BlockedUsersRequest(ClientCore core, String channel, String username) {
        super(core);
        channelName = channel;
        // Wraps the single name in a one-entry list so buildChannelUserDetails treats both
        // constructors the same way.
        usernames = new ButtonList(username);
        ServerAddress addr = core.getTalkSession().getServerAddress();
        if (addr != null)
            attempts.add(new Attempt(new ServerAddress(addr)));
    }

    private String channelName;
    private ObjectArrayList usernames;
    /**
     * Null until a response with a "users" array arrives; each such response replaces it with a
     * fresh list.
     */
    private ObjectArrayList blockedUsers;
    private boolean loaded;

    /**
     * One user's entry from the reply: a normalized name, a rank bit set and an enabled flag read
     * from the reply's "b" field.
     */
    public static class BlockedUser {
        private String name;
        private int rank;
        private boolean enabled;

        private static ObjectComparator nameComparator;

        /**
         * Builds the shared comparator on first use. A BlockedUser operand gives its stored name,
         * which the constructor has already normalized, while a String operand goes through the
         * same toLowerCaseNormalized call here, so lookup keys and stored names are compared in
         * the same form. Null operands, other types and null names all count as the empty string.
         */
        static ObjectComparator getNameComparator() {
            if (nameComparator == null) {
                nameComparator = new ObjectComparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        String n1 = "";
                        if (lhs != null)
                            if (lhs instanceof BlockedUser) {
                                n1 = ((BlockedUser) lhs).name;
                                if (n1 == null)
                                    n1 = "";
                            }
                            else if (lhs instanceof String)
                                n1 = ImageUtils.toLowerCaseNormalized((String) lhs);
                        String n2 = "";
                        if (rhs != null)
                            if (rhs instanceof BlockedUser) {
                                n2 = ((BlockedUser) rhs).name;
                                if (n2 == null)
                                    n2 = "";
                            }
                            else if (rhs instanceof String)
                                n2 = ImageUtils.toLowerCaseNormalized((String) rhs);
                        return n1.compareTo(n2);
                    }
                };
            }
            return nameComparator;
        }

        public BlockedUser(String name, int rank, boolean enabled) {
            // Normalizing here keeps stored names in the form the comparator compares, so list
            // order and lookups agree.
            this.name = ImageUtils.toLowerCaseNormalized(name);
            this.rank = rank;
            this.enabled = enabled;
        }

        public int getRank() {
            // Negative ranks are reported as 0; onResponse already turns a missing "r" (read as
            // -1) into 0.
            return rank < 0 ? 0 : rank;
        }

        public boolean isAdmin() {
            return ChannelUser.isAdminRole(rank);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isMuted() {
            // Muted is bit 0x40, the same bit setMuted sets and clears.
            return (rank & 0x40) != 0;
        }

        public boolean isOnline() {
            return ChannelUser.isOnlineRole(rank);
        }

        public boolean isBlockedByOthers() {
            return ChannelUser.isBlockedRole(rank);
        }

        public boolean isRoaming() {
            return ChannelUser.isRoamingRole(rank);
        }

        // Bits 0x80 and 0x02 exclude each other
        public void setOnline(boolean value) {
            // Example: rank 0x42 with value true becomes 0xC2 and then 0xC0, dropping bit 0x02;
            // with false only 0x80 is cleared.
            rank = value ? (rank | 0x80) & ~2 : rank & ~0x80;
        }

        public void setEnabled(boolean value) {
            enabled = value;
        }

        public void setMuted(boolean value) {
            rank = value ? rank | 0x40 : rank & ~0x40;
        }

        public void setAdmin(boolean value) {
            // The mirror of setOnline: turning this on clears 0x80, so 0xC0 becomes 0x42; turning
            // it off clears only bit 0x02.
            rank = value ? (rank | 2) & ~0x80 : rank & ~2;
        }

        public void setVisible(boolean value) {
            rank = value ? rank | 1 : rank & ~1;
        }

        public void setBlockedByOthers(boolean value) {
            rank = value ? rank | 4 : rank & ~4;
        }
    }

    public BlockedUser getBlockedUser(String name) {
        // Returns null for a null name, and before any list has been loaded, without searching.
        if (name == null || blockedUsers == null)
            return null;
        // Searches with the name comparator, which relies on onResponse having inserted entries in
        // that comparator's order.
        return (BlockedUser) AudioUtils.findSortedWith(BlockedUser.getNameComparator(), blockedUsers, name);
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }

    @Override
    protected VoiceConnection createTransport(Attempt attempt) {
        // Each attempt gets a new TCP transport.
        return new TcpConnection();
    }

    /**
     * Writes the JSON by hand. Only non-empty String entries are written; other objects and empty
     * strings are skipped, and index counts the names written so that commas go only between them.
     * Example: channel "ops" with ["a", "", 7, "b"] yields
     * {"command":"channel_user_details","name":"ops","username":["a","b"]}. A null list gives an
     * empty array.
     */
    private static byte[] buildChannelUserDetails(String channel, ObjectArrayList usernames) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("{\"");
        buffer.append("command");
        buffer.append("\":\"");
        buffer.append("channel_user_details");
        buffer.append("\",\"");
        buffer.append("name");
        buffer.append("\":");
        buffer.append(JSONObject.quote(channel));
        buffer.append(",\"");
        buffer.append("username");
        buffer.append("\":[");
        if (usernames != null) {
            int index = 0;
            for (int i = 0; i < usernames.size(); i++) {
                Object entry = usernames.get(i);
                if (!(entry instanceof String))
                    continue;
                String username = (String) entry;
                if (username.length() > 0) {
                    if (index > 0)
                        buffer.append(",");
                    buffer.append(JSONObject.quote(username));
                    index++;
                }
            }
        }
        buffer.append("]}");
        return StringUtils.toUtf8Bytes(buffer.toString());
    }

    /**
     * For a primary contact the packet is built without an authenticator. Otherwise the session's
     * active talk stream must supply one to encrypt the body. With no transport or no
     * authenticator a warning is logged and null is returned; a null attempt returns null without
     * a warning.
     */
    @Override
    protected byte[] buildRequest(Attempt attempt) {
        if (attempt != null) {
            VoiceConnection conn = attempt.transport;
            if (conn != null) {
                if ((attempt.contact.isPrimary())) {
                    return PacketBuilder.createPacket(true, buildChannelUserDetails(
                            channelName, usernames), authToken, conn.getProtocol(), conn.getStatusText(), host, null, null, null, null, null, false);
                }
                Authenticator auth = session.getActiveTalkStream();
                if (auth != null)
                    return PacketBuilder.createPacket(true, buildChannelUserDetails(
                            channelName, usernames), authToken, conn.getProtocol(), conn.getStatusText(), host, null, null, null, null, auth, false);
                LogKt.logWarning("Can't get channel admin user details (can't encrypt data)");
            }
            else
                LogKt.logWarning("Can't get channel admin user details (can't create connection)");
        }
        return null;
    }

    @Override
    protected void onResponse(Attempt attempt) {
        // Marked finished as soon as any response arrives, whether or not it parses.
        finished = true;
        ProtocolParser response = attempt.response;
        String error = null;
        // Only a parser of type 0 is read. For a missing or other-type response, error stays null,
        // and the final check treats that as a failure too.
        if (response != null && response.getType() == 0) {
            try {
                JSONObject obj = new JSONObject(response.getBodyString());
                // An empty or absent "error" field means success; any other text is kept as the
                // failure reason.
                error = obj.optString("error", "");
                if (error.length() == 0) {
                    JSONArray jlist = obj.optJSONArray("users");
                    if (jlist != null) {
                        // loaded is set and the list replaced before the items are read, so an
                        // exception inside the loop leaves loaded true with only the entries added
                        // so far.
                        loaded = true;
                        blockedUsers = new ButtonList();
                        for (int i = 0; i < jlist.length(); i++) {
                            JSONObject jitem = jlist.optJSONObject(i);
                            BlockedUser item = null;
                            // Entries without a non-empty "n" are dropped. A missing or negative
                            // "r" becomes rank 0, and a missing "b" means not enabled.
                            if ((jitem != null) && !ImageUtils.isEmpty(jitem.optString("n"))) {
                                int role = jitem.optInt("r", -1);
                                item = new BlockedUser(jitem.optString("n"), role < 0 ? 0 : role, jitem.optBoolean("b", false));
                            }
                            // Inserting through the name comparator keeps the list in the order
                            // that getBlockedUser searches.
                            if (item != null)
                                AudioUtils.insertIfAbsent(BlockedUser.getNameComparator(), blockedUsers, item);
                        }
                    }
                    else
                        error = "invalid response";
                }
            }
            catch (Throwable ex) {
                error = "can't parse response";
            }
        }
        // Logs both for null (no usable response) and for any non-empty error; only the empty
        // string left by a clean parse stays silent.
        if (error == null || error.length() != 0)
            LogKt.logWarning(TextBuilders.newBuilderWith("Failed to get blocked users for ").append(channelName).append(" (").append(error).append(")").toString());
    }

    @Override
    protected void onReadError(Attempt attempt) {
        failed = true;
        super.onReadError(attempt);
    }

    @Override
    protected void onSendError(Attempt attempt) {
        super.onSendError(attempt);
        failed = true;
    }

}
