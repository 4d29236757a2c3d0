/*
 * Looks up the server locations for a channel name, or for a user's node, by sending one JSON
 * command over TCP to a single given server. The base connection drives createTransport and
 * buildRequest, then onResponse or an error hook. onResponse fills locations with each valid
 * address returned, and errorMessage keeps the first failure text recorded by any hook. Callers
 * read getLocations and getErrorMessage afterwards; a null location list means no valid address
 * came back.
 */
package com.seldezo.client.core;

import app.roster.Contact;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.TcpConnection;
import app.expiry.VoiceConnection;
import app.text2.Strings;
import app.text.TextBuilders;

import com.seldezo.core.ServerAddress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindChannelRequest extends BaseConnection {

    public FindChannelRequest(ClientCore client, String searchName, boolean findChannel, ServerAddress contact) {
        super(client);
        this.searchName = searchName;
        this.findChannel = findChannel;
        // Only one attempt is queued, to the server passed in.
        attempts.add(new Attempt(contact));
    }

    /**
     * First message wins: later failures do not overwrite a cause recorded earlier.
     */
    private void recordError(String text) {
        if (errorMessage == null) {
            errorMessage = text;
        }
    }

    @Override
    protected int getTimeout() {
        return 20000;
    }

    private final String searchName;

    private final boolean findChannel;

    private List<ServerAddress> locations;

    public List<ServerAddress> getLocations() {
        return locations;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private String errorMessage;

    private TcpConnection connection;

    /**
     * Also disconnects the TCP connection kept from createTransport, if one was made.
     */
    @Override
    public void cancel() {
        super.cancel();
        TcpConnection connection = this.connection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    protected VoiceConnection createTransport(Attempt attempt) {
        connection = new TcpConnection();
        return connection;
    }

    @Override
    protected byte[] buildRequest(Attempt attempt) {
        byte[] data = null;
        if (attempt != null) {
            VoiceConnection connection = attempt.transport;
            if (connection != null) {
                // With a null or empty name no body is built, and the packet is built without one.
                boolean withName = (searchName != null && searchName.length() > 0);

                byte[] body = null;
                if (withName) {
                    String query = null;
                    // find_channel sends {"command":"find_channel","name":...}; otherwise
                    // find_node sends the name as username, with find_channel set to false.
                    if (findChannel) {
                        query = TextBuilders.newBuilderWith("{\"command\":\"find_channel\",\"name\":")
                                .append(JSONObject.quote(searchName)).append("}").toString();

                    } else {
                        query = TextBuilders.newBuilderWith("{\"command\":\"find_node\",\"username\":")
                                .append(JSONObject.quote(searchName)).append(",\"").append("find_channel").append("\":false}")
                                .toString();

                    }
                    body = app.session.StringUtils.toUtf8Bytes(query);
                }

                data = PacketBuilder.buildPacketWithOptions(
                        false,
                        body,
                        authToken,
                        connection.getProtocol(),
                        connection.getStatusText(),
                        true,
                        host,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        false);
            }
        }
        return data;
    }

    @Override
    protected void onConnectError(Attempt attempt) {
        // Uses the transport's own error text when it has one, and records it only if no earlier
        // message exists.
        String error = attempt.errorText;
        if (error == null) {
            error = "failed to connect";
        }
        if (errorMessage == null) {
            errorMessage = error;
        }
    }

    @Override
    protected void onResponse(Attempt attempt) {
        ProtocolParser response = attempt.response;
        // A null response or one whose type is not 0 is ignored: the request still finishes, but
        // neither locations nor errorMessage changes.
        if (response != null && response.getType() == 0) {
            try {
                JSONObject json = new JSONObject(response.getBodyString());
                String error = json.optString("error", "");
                if (error.length() == 0) {
                    JSONArray array = json.getJSONArray("location");
                    for (int i = 0; i < array.length(); i++) {
                        // Entries that are missing or fail isValid are dropped; the list is
                        // created only on the first valid entry, so it stays null when every entry
                        // is dropped.
                        ServerAddress location = new ServerAddress(array.optString(i, ""));
                        if (location.isValid()) {
                            if (locations == null) {
                                locations = new ArrayList<ServerAddress>();
                            }
                            locations.add(location);
                        }
                    }
                    if (locations == null && errorMessage == null) {
                        errorMessage = "empty locations list";
                    }
                } else if (!Contact.namesEqual(session.getOwnUsername(), searchName) && errorMessage == null) {
                    errorMessage = "error";
                }
            } catch (Throwable e) {
                recordError(TextBuilders.newBuilderWith("exception ").append(e.getClass().getName()).toString());
            }
        }

        // Set on every path through this method, including parse failures.
        finished = true;
    }

    @Override
    protected void onReadError(Attempt attempt) {
        failed = true;
        if (errorMessage == null) {
            errorMessage = "failed to read";
        }
        super.onReadError(attempt);
    }

    @Override
    protected void onSendError(Attempt attempt) {
        failed = true;
        if (errorMessage == null) {
            errorMessage = "failed to send";
        }
        super.onSendError(attempt);
    }
}
