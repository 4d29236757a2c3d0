package com.seldezo.client.core;

import com.seldezo.core.ServerAddress;
import com.seldezo.platform.AesCipher;
import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.ImageUtils;
import com.seldezo.ui.shifts.ShiftManagerImpl;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.TcpConnection;
import app.expiry.Transport;
import app.expiry.VoiceConnection;
import app.core.session.Session;
import app.session.StringUtils;
import app.transport.api.Authenticator;
import app.transport.api.Codec;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends one subscribe request and, on success, collects the sn name and key, media key, locations
 * and limits. Any failure goes through fail, which also sets the retry limit.
 */
public class SubscribeTask extends BaseConnection {
    private final boolean statusUpdate;
    private ServerAddress contact;
    private final List<ServerAddress> requestLocations;
    private List<ServerAddress> locations;
    private String sn;
    private Authenticator snPublicKey;
    private boolean useChannel;
    private Transport snRoute;
    private int maxPacketSize;
    private Codec mediaKey;
    private TcpConnection currentConnection;
    private boolean skipVerify;
    private int offlineDelayMs;
    private long timestampMs;
    private long sessionFlags;
    private String phoneNumber;
    /**
     * -1 means unset. fail sets 10 only while unset, a channel connect failure with hasFailed sets
     * 35, and each accepted location resets it to -1.
     */
    private int retryLimit = -1;
    private boolean enableOffline = true;
    private int shiftTimeoutSec = 0;

    public SubscribeTask(ClientCore clientCore, ServerAddress contact, String authToken, String host, List<ServerAddress> requestLocations, boolean statusUpdate) {
        super(clientCore);
        this.useChannel = true;
        this.authToken = authToken;
        this.host = host;
        this.requestLocations = requestLocations;
        this.statusUpdate = statusUpdate;
        this.contact = contact;
        // The account has no number of its own: "pn" is the device's line number, or null.
        this.phoneNumber = com.seldezo.platform.DeviceInfo.getPhoneNumber();
        Boolean enabled = ShiftManagerImpl.INSTANCE.getEnabledFlag().getValue();
        // The shift timeout is sent only when both the shift manager and the config enable it;
        // otherwise 0 is sent.
        if (enabled.booleanValue() && (enabled = AppGlobals.getConfig().getShiftTimeoutEnabled().getValue()).booleanValue()) {
            ConfigStore configurationManager = AppGlobals.getConfig();
            this.shiftTimeoutSec = configurationManager.getShiftTimeoutSeconds().getValue();
        }
        ServerAddress serverAddress = this.contact;
        // With a null contact no attempt is added, and pump finishes at once with no locations.
        if (serverAddress != null) {
            this.skipVerify = serverAddress.isPrimary();
            Attempt attempt = new Attempt();
            attempt.contact = this.contact;
            this.attempts.add(attempt);
        }
    }

    public String getSn() {
        return this.sn;
    }

    public Transport getRoute() {
        return this.snRoute;
    }

    /**
     * Setting failed stops pump's loop and leads to close. A limit of 35 set earlier by a connect
     * failure is kept.
     */
    protected void fail(String reason) {
        StringBuilder stringBuilder = new StringBuilder().append("Failed to subscribe to sn at ").append(this.contact).append(" (").append(reason);
        Logger.w(stringBuilder.append(")").toString());
        this.failed = true;
        if (this.retryLimit == -1) {
            this.retryLimit = 10;
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Also disconnects the current channel connection, which super.cancel does not touch.
        TcpConnection tcpConnection = this.currentConnection;
        if (tcpConnection != null) {
            tcpConnection.disconnect();
        }
    }

    @Override
    protected VoiceConnection createTransport(Attempt attempt) {
        // Only the constructor taking a contact sets useChannel. The channel reuses snRoute, which
        // stays null until a secure transport is detached in onResponse.
        if (this.useChannel) {
            this.currentConnection = new TcpConnection(this.snRoute){

                @Override
                public int connect(ServerAddress serverAddress) {
                    int n = super.connect(serverAddress);
                    // Raises the limit only when connect fails for a non-null address and
                    // hasFailed is true; onConnectError then keeps 35.
                    if (n != 0 && serverAddress != null && this.hasFailed()) {
                        SubscribeTask.this.retryLimit = 35;
                    }
                    return n;
                }
            };
            return this.currentConnection;
        }
        return this.newPacket(0);
    }

    @Override
    protected byte[] buildRequest(Attempt attempt) {
        if (attempt != null) {
            VoiceConnection voiceConnection = attempt.transport;
            if (voiceConnection != null) {
                List<ServerAddress> list = this.requestLocations;
                boolean serviceReady = this.session.isServiceReady();
                // Timeouts are divided by 1000 before sending, for example 30000 becomes 30.
                long timeout = (serviceReady ? NetworkConfig.getReadTimeoutExtended() : NetworkConfig.getReadTimeout()) / 1000;
                long udpTimeout = (serviceReady ? NetworkConfig.getPingTimeoutExtended() : NetworkConfig.getPingTimeout()) / 1000;
                Session pushSession = ClientState.getSession();
                boolean alwaysOn = pushSession != null && pushSession.isConnected() && AppGlobals.getConfig().getAlwaysOn().getValue();
                String serverName = pushSession != null ? pushSession.getServerName() : null;
                String status = pushSession != null ? pushSession.getStatus() : null;
                String username = pushSession != null ? pushSession.getUsername() : null;
                String password = pushSession != null ? pushSession.getPassword() : null;
                String deviceId = this.session.getUserName();
                StringBuilder stringBuilder = new StringBuilder();
                // df (disabled message types) is 512 (locations) unless sending locations is enabled, then 0.
                long dataFlags = AppGlobals.getConfig().getEnableSendLocation().getValue() ? 0L : 512L;
                stringBuilder.append("{");
                stringBuilder.append(JSONObject.quote("command")).append(":").append(JSONObject.quote("subscribe")).append(",").append(JSONObject.quote("v")).append(":").append(LoginServerConnector.getProtocolVersion()).append(",").append(JSONObject.quote("did")).append(":").append(JSONObject.quote(deviceId)).append(",").append(JSONObject.quote("enable_offline")).append(":").append(this.enableOffline).append(",").append(JSONObject.quote("sf")).append(":").append(15L).append(",").append(JSONObject.quote("f")).append(":").append(this.session.getAccounts().getTimestamp()).append(",").append(JSONObject.quote("df")).append(":").append(dataFlags).append(",").append(JSONObject.quote("shift_timeout_sec")).append(":").append(this.shiftTimeoutSec).append(",").append(JSONObject.quote("pn")).append(":").append(JSONObject.quote(this.phoneNumber)).append(",").append(JSONObject.quote("location")).append(":[");
                boolean first = true;
                if (list != null) {
                    for (int i = 0; i < list.size(); ++i) {
                        ServerAddress address = list.get(i);
                        if (address != null) {
                            int priority = address.getPriority();
                            // Addresses with priority 30, 40 or 15 are left out of the location
                            // list.
                            if (priority != 30 && priority != 40 && priority != 15) {
                                if (!first) {
                                    stringBuilder.append(",");
                                }
                                stringBuilder.append(JSONObject.quote(address.format(false)));
                                first = false;
                            }
                        }
                    }
                }
                stringBuilder.append("],").append(JSONObject.quote("timeout")).append(":").append(timeout).append(",").append(JSONObject.quote("udp_timeout")).append(":").append(udpTimeout).append(",").append(JSONObject.quote("connection_cookie")).append(":").append(JSONObject.quote(this.session.getOwnerName())).append(",").append(JSONObject.quote("always_on")).append(":").append(alwaysOn).append(",").append(JSONObject.quote(username)).append(":").append(JSONObject.quote(password));
                if (this.enableOffline) {
                    stringBuilder.append(",").append(JSONObject.quote(serverName)).append(":").append(JSONObject.quote(status));
                }
                if (this.statusUpdate) {
                    // The status update text is signed as its UTF-8 bytes with the client signing
                    // key, and the text and signature are sent together.
                    String kickMessage = new StringBuilder().append("{").append(JSONObject.quote("command")).append(":").append(JSONObject.quote("status_update")).append(",").append(JSONObject.quote("status")).append(":").append(JSONObject.quote("online")).append("}").toString();
                    byte[] kickBytes = StringUtils.toUtf8Bytes(kickMessage);
                    stringBuilder.append(",").append(JSONObject.quote("kick_message")).append(":").append(JSONObject.quote(kickMessage)).append(",").append(JSONObject.quote("kick_signature")).append(":").append(JSONObject.quote(java.util.Base64.getEncoder().encodeToString(ClientCore.getSigningKey().getAuthenticatorHandle().sign(kickBytes))));
                }
                return PacketBuilder.buildPacketWithOptions(false, StringUtils.toUtf8Bytes(stringBuilder.append("}").toString()), this.authToken, voiceConnection.getProtocol(), voiceConnection.getStatusText(), true, this.host, null, null, null, null, null, null, false);
            }
            // Returning null makes pump treat the attempt as a send error, which calls fail a
            // second time.
            this.fail("can't create connection");
            return null;
        }
        this.fail("can't create packet");
        return null;
    }

    @Override
    protected void onConnectError(Attempt attempt) {
        String errorText = attempt.errorText;
        this.fail(errorText == null ? "can't connect" : errorText);
    }

    @Override
    protected void onResponse(Attempt attempt) {
        ProtocolParser response = attempt.response;
        if (response != null && response.getType() == 0) {
            JSONObject json = null;
            String error;
            try {
                json = new JSONObject(response.getBodyString());
                error = ImageUtils.emptyToNull(json.optString("error", ""));
            } catch (Throwable throwable) {
                error = throwable.getClass().getName();
            }
            if (json == null) {
                this.fail("bad response");
                return;
            }
            if (error != null) {
                this.fail(error);
                return;
            }
            String snName = response.getUsername();
            this.sn = snName;
            // fail does not return here, so the rest of the reply is still read, and finished can
            // be set below alongside failed.
            if (snName == null || snName.length() <= 0) {
                this.fail("empty sn");
            }
            String network = response.getNetwork();
            ClientCore clientCore = this.session;
            PublicKeyRequest publicKeyRequest = new PublicKeyRequest(clientCore, this.authToken, network, this.sn, clientCore.serverSession.getServerAddress(), true);
            // Runs synchronously inside pump, on the same thread.
            publicKeyRequest.run();
            if ((this.snPublicKey = publicKeyRequest.getPublicKey()) == null) {
                this.fail("can't get sn public key");
            }
            // The signature is checked only when skipVerify is false, which depends on the primary
            // server flag.
            if (!this.skipVerify && !response.verify(this.snPublicKey)) {
                this.fail("can't verify sn signature");
            }
            String mediaKeyText = json.optString("mkey");
            if (!ImageUtils.isEmpty(mediaKeyText)) {
                this.mediaKey = new AesCipher(ClientState.getInstance().decodeKey(mediaKeyText));
            }
            // omd and timestamp arrive in seconds, for example omd 30 becomes 30000 ms. mps
            // defaults to 262144.
            this.offlineDelayMs = json.optInt("omd") * 1000;
            this.timestampMs = json.optLong("timestamp") * 1000L;
            this.sessionFlags = json.optLong("sf");
            this.maxPacketSize = json.optInt("mps", 262144);
            JSONArray array = json.optJSONArray("location");
            if (array != null) {
                for (int n = 0; n < array.length(); ++n) {
                    ServerAddress address = new ServerAddress(array.optString(n, ""));
                    // Each valid location marks success and clears the retry limit; invalid
                    // entries are skipped.
                    if (address.isValid()) {
                        if (this.locations == null) {
                            this.locations = new ArrayList<>();
                        }
                        this.finished = true;
                        this.retryLimit = -1;
                        this.locations.add(address);
                        if (this.useChannel && this.snRoute == null) {
                            VoiceConnection transport = attempt.transport;
                            if (transport != null && transport.isSecure()) {
                                // With useChannel set, createTransport made a TcpConnection, so
                                // the cast holds. The first secure transport is detached for reuse
                                // by later channel connections.
                                this.snRoute = ((TcpConnection) attempt.transport).detachTransport();
                            }
                        }
                    }
                }
            }
            if (this.locations == null) {
                this.fail("empty sn locations list");
            }
            return;
        }
        this.fail("unrecognized response");
    }

    @Override
    protected void onReadError(Attempt attempt) {
        // fail runs before super, so the failed flag and retry limit are set before RelayServer
        // hears of it.
        this.fail("can't read");
        super.onReadError(attempt);
    }

    @Override
    protected void onSendError(Attempt attempt) {
        this.fail("can't send");
        super.onSendError(attempt);
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }

    public List<ServerAddress> getLocations() {
        return this.locations;
    }

    public int getPacketLimit() {
        return this.maxPacketSize;
    }

    public Codec getMediaKey() {
        return this.mediaKey;
    }

    public int getOfflineDelayMs() {
        return this.offlineDelayMs;
    }

    public long getTimestamp() {
        return this.timestampMs;
    }

    public int getRetryLimit() {
        return this.retryLimit;
    }

    public long getShiftTimeout() {
        return this.sessionFlags;
    }

    public Authenticator getSnKey() {
        return this.snPublicKey;
    }

    /**
     * The contact of this attempt is null, useChannel stays false, so a UDP connection is used,
     * and skipVerify comes from the account config.
     */
    public SubscribeTask(ClientCore clientCore, String authToken, String host, List<ServerAddress> requestLocations, boolean statusUpdate) {
        super(clientCore);
        this.authToken = authToken;
        this.host = host;
        this.requestLocations = requestLocations;
        this.statusUpdate = statusUpdate;
        Attempt attempt = new Attempt();
        this.attempts.add(attempt);
        this.skipVerify = this.session.getAccountConfig().isPrimaryServer();
    }

    public SubscribeTask(ClientCore clientCore, String authToken, String host, List<ServerAddress> requestLocations, boolean enableOffline, boolean statusUpdate) {
        this(clientCore, authToken, host, requestLocations, statusUpdate);
        // False sends enable_offline false and leaves the server name and status pair out of the
        // request.
        this.enableOffline = enableOffline;
    }

}
