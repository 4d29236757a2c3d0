/*
 * Requests a public key from a server over TCP, either the server's own key, the key of a given
 * username, or the key for a given server address. The constructors pick the command target and
 * build at most one attempt aimed at the current or preferred server. When the response arrives,
 * the key is loaded into a new authenticator and kept only if it authenticates; the server time
 * and a not-found flag are recorded as well, and the request is then marked finished.
 */
package com.seldezo.client.core;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.TcpConnection;
import app.expiry.VoiceConnection;
import app.roster.Contact;
import app.session.StringUtils;
import app.text.TextBuilders;
import app.transport.api.Authenticator;

import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ImageUtils;

import org.json.JSONObject;

public class PublicKeyRequest extends BaseConnection {

    private String username;
    private ServerAddress server;
    private boolean checkServerKey;
    private Authenticator publicKey;

    /**
     * Asks for a username's key with the own username as auth token and the preferred server as
     * the address to connect to.
     */
    public PublicKeyRequest(ClientCore core, String username, boolean checkServerKey, ServerAddress preferredServer, boolean autodetectWebSocket) {
        this(core, core.getOwnUsername(), core.getHost(), username, null, preferredServer, autodetectWebSocket);
        // Set after the shared constructor runs and read later by buildRequest to decide on web
        // proxy alignment.
        this.checkServerKey = checkServerKey;
    }

    public PublicKeyRequest(ClientCore core, ServerAddress currentServer, ServerAddress preferredServer) {
        // Asks for the key of currentServer by its address through the "ip" field, while
        // connecting to the preferred server.
        this(core, core.getOwnUsername(), core.getHost(), null, currentServer, preferredServer, true);
    }

    public PublicKeyRequest(ClientCore core, String authToken, String host, String username, ServerAddress currentServer, boolean autodetectWebSocket) {
        this(core, authToken, host, username, null, currentServer, autodetectWebSocket);
    }

    /**
     * The attempt is aimed at the given server, tagged with the username when one is given, and
     * the command sent carries neither a username nor an address.
     */
    public static PublicKeyRequest createForUser(ClientCore core, ServerAddress server, String username) {
        return new PublicKeyRequest(core, server, username);
    }

    /**
     * username chooses a per-user key and server chooses a per-address key; with neither set the
     * plain server key is requested.
     */
    private PublicKeyRequest(ClientCore core, String authToken, String host, String username, ServerAddress server, ServerAddress currentServer, boolean autodetectWebSocket) {
        super(core);
        this.authToken = authToken;
        this.host = host;
        this.username = username;
        this.server = server;

        // The talk session's current server is the fallback connection target and also the source
        // of the primary flag and tag.
        ServerAddress channelServer = core.getTalkSession().getCurrentServer();
        if (currentServer == null) {
            currentServer = channelServer;
        }
        // With neither a given nor a current server no attempt is added, so nothing is sent.
        if (currentServer != null) {
            Attempt a = new Attempt();
            // Autodetection copies the primary flag and tag from the talk session's server, and
            // otherwise the target is non-primary with no tag.
            if (autodetectWebSocket && channelServer != null) {
                a.contact = new ServerAddress(currentServer, channelServer.isPrimary(), channelServer.getTag());
            }
            else {
                a.contact = new ServerAddress(currentServer, false, null);
            }
            attempts.add(a);
        }
    }

    private PublicKeyRequest(ClientCore core, ServerAddress server, String username) {
        super(core);
        Attempt a = new Attempt();
        if (server != null) {
            // A non-empty username marks the target as primary and uses the username as its tag.
            if (!ImageUtils.isEmpty(username)) {
                a.contact = new ServerAddress(server, true, username);
            }
            else {
                a.contact = new ServerAddress(server, false, null);
            }
            attempts.add(a);
        }
    }

    /**
     * Server clock value from "clts", left at -1 when it is absent or no key was accepted.
     */
    private long serverTime = -1;
    public long getServerTime() {
        return serverTime;
    }

    /**
     * True only after a response whose "error" field equals "not found" in any letter case.
     */
    private Boolean notFound = false;
    public Boolean getNotFound() {
        return notFound;
    }

    public Authenticator getPublicKey() {
        return publicKey;
    }

    @Override
    protected int getTimeout() {
        return 20000;
    }

    private TcpConnection connection;

    /**
     * Closes the TCP connection as well, so a blocked read or write stops instead of waiting for
     * the timeout.
     */
    @Override
    public void cancel() {
        super.cancel();

        TcpConnection connection = this.connection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * The connection is kept in a field so that cancel can reach it.
     */
    @Override
    protected VoiceConnection createTransport(Attempt a) {
        connection = new TcpConnection();
        return connection;
    }

    /**
     * Returns null when there is no attempt or transport, and otherwise a packet with one of three
     * get_public_key command forms.
     */
    @Override
    protected byte[] buildRequest(Attempt a) {
        if (a == null) {
            return null;
        }

        VoiceConnection c = a.transport;
        if (c == null) {
            return null;
        }

        String txt;
        // With neither username nor server set, the command asks for the server's own key.
        if ((username == null) && (server == null)) {
            txt = "{\"command\":\"get_public_key\"}";
        }
        else if (server != null) {
            txt = TextBuilders.newBuilderWith("{\"command\":\"get_public_key\",\"ip\":").append(JSONObject.quote(server.getHost())).append("}").toString();
        }
        else {
            txt = TextBuilders.newBuilderWith("{\"command\":\"get_public_key\",\"username\":").append(JSONObject.quote(username)).append("}").toString();
        }

        byte[] data = StringUtils.toUtf8Bytes(txt);

        // Alignment is turned on only for a key check on your own username when the protocol
        // version is above 1.
        boolean alignForWebProxy = false;
        if (checkServerKey) {
            int serverVersion = LoginServerConnector.getProtocolVersion();
            if (serverVersion > 1) {
                if (Contact.namesEqual(session.getOwnUsername(), username)) {
                    alignForWebProxy = true;
                }
            }
        }
        data = PacketBuilder.buildPacketWithOptions(true, data, authToken, c.getProtocol(), c.getStatusText(), alignForWebProxy, host, null, null, null, null, null, null, false);
        return data;
    }

    @Override
    protected void onConnectError(Attempt a) {
        Logger.logWarning(TextBuilders.newBuilderWith("Failed to connect to [").append(a.contact).append("] to get a public key for ").append(getServerLabel()).toString());
    }

    @Override
    protected void onReadError(Attempt a) {
        failed = true;
        Logger.logWarning(TextBuilders.newBuilderWith("Failed to read public key response for ").append(getServerLabel()).toString());
        super.onReadError(a);
    }

    @Override
    protected void onSendError(Attempt a) {
        failed = true;
        Logger.logWarning(TextBuilders.newBuilderWith("Failed to send public key request for ").append(getServerLabel()).toString());
        super.onSendError(a);
    }

    /**
     * Used in the log messages and falls back to a fixed label when there is no auth token.
     */
    protected String getServerLabel() {
        if ((authToken != null) && (authToken.length() != 0)) {
            return authToken;
        }
        return "the login server";
    }

    /**
     * Every response, including a rejected or unparseable one, ends the request by setting
     * finished.
     */
    @Override
    protected void onResponse(Attempt a) {
        ProtocolParser packet = a.response;
        if ((packet != null) && (packet.getType() == 0)) {
            String error = null;
            try {
                String body = packet.getBodyString();
                JSONObject r = new JSONObject(body);
                // An empty error means success and requires a "public_key" string; a missing key
                // throws and is logged as a parse failure.
                error = r.optString("error", "");
                if (error.length() == 0) {
                    String key = r.getString("public_key");
                    // A new authenticator is created for each response, and the key is then loaded
                    // into it.
                    publicKey = ClientState.getInstance().createAuthenticator();
                    publicKey.checkUser(key);
                    // A key that does not authenticate is logged together with the whole response
                    // body and then discarded.
                    if (!publicKey.isAuthenticated()) {
                        Logger.logWarning(TextBuilders.newBuilderWith("Failed to deserialize public key for ").append(getServerLabel()).append(" (").append(body).append(")").toString());
                        publicKey = null;
                    }
                    else {
                        // The server time is recorded only when the key was accepted.
                        serverTime = r.optLong("clts", -1);
                    }
                }
                else {
                    Logger.logWarning(TextBuilders.newBuilderWith("Failed to get public key for ").append(getServerLabel()).append(" (").append(error).append(")").toString());
                }
                // Evaluated for success and error alike; an empty error string leaves the flag
                // false.
                notFound = error.equalsIgnoreCase("not found");
            }
            catch (Throwable t) {
                Logger.logError(TextBuilders.newBuilderWith("Failed to parse public key response for ").append(getServerLabel()).toString(), t);
            }
        }

        finished = true;
    }

}
