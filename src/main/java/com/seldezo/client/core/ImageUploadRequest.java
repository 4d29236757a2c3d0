package com.seldezo.client.core;

import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.TcpConnection;
import app.expiry.VoiceConnection;
import app.session.ObjectArrayList;
import app.transport.api.Authenticator;

import org.json.JSONObject;

/**
 * Uploads an image over TCP in one of two modes. The first constructor sends "upload_image_thumb"
 * to the account's server, and a successful reply supplies the upload id and servers. The second
 * sends "upload_image" to the given servers, one at a time.
 */
public class ImageUploadRequest extends BaseConnection {
    private byte[] imageData;
    private String imageName;
    private ObjectArrayList pendingServers;
    private boolean uploaded;
    private String uploadId;
    private String[] servers;
    private boolean serverListMode = false;
    private String errorText;
    private String requestCommand;

    public ImageUploadRequest(ClientCore clientCore, byte[] imageData, String imageName) {
        super(clientCore, NetworkCore.SecondaryNetworkCore.getInstance());
        this.imageData = imageData;
        this.imageName = imageName;
        this.requestCommand = "upload_image_thumb";
        ServerAddress serverAddress = clientCore.getAccountConfig().getServerAddress();
        this.attempts.add(new Attempt(serverAddress));
    }

    /**
     * Turns the next pending server into an attempt. It returns false when none are left or after
     * close has cleared the list. pump re-reads the list size, so the new attempt runs in the same
     * pass.
     */
    private boolean addNextServer() {
        if (this.attempts == null || this.pendingServers == null || this.pendingServers.empty()) {
            return false;
        }
        this.attempts.add(new Attempt((ServerAddress) this.pendingServers.get(0)));
        this.pendingServers.remove(0);
        return true;
    }

    @Override
    protected VoiceConnection createTransport(Attempt attempt) {
        return new TcpConnection();
    }

    @Override
    protected byte[] buildRequest(Attempt attempt) {
        if (attempt != null) {
            VoiceConnection voiceConnection = attempt.transport;
            if (voiceConnection != null && this.imageData != null) {
                // A primary contact is sent without an authenticator. Otherwise an authenticator
                // is required; without one, null is returned and the attempt fails as a send
                // error.
                if (attempt.contact.isPrimary()) {
                    return PacketBuilder.buildChunkPacket(false, this.imageData, this.authToken, voiceConnection.getProtocol(), voiceConnection.getStatusText(), this.host, null, this.requestCommand, 0, this.imageName, this.uploadId, null);
                }
                Authenticator authenticator = this.session.getAccountConfig().getAuthenticator();
                if (authenticator != null) {
                    return PacketBuilder.buildChunkPacket(false, this.imageData, this.authToken, voiceConnection.getProtocol(), voiceConnection.getStatusText(), this.host, null, this.requestCommand, 0, this.imageName, this.uploadId, authenticator);
                }
            }
        }
        return null;
    }

    @Override
    protected void onConnectError(Attempt attempt) {
        // Only the first error text is kept. Each error handler also moves on to the next server,
        // if any.
        if (ImageUtils.isEmpty(this.errorText)) {
            this.errorText = "connect error";
        }
        this.addNextServer();
    }

    @Override
    protected void onResponse(Attempt attempt) {
        ProtocolParser protocolParser = attempt.response;
        // A wrong type only records an error, without setting failed. The attempt counts as
        // parsed, so pump ends finished with isUploaded false.
        if (protocolParser == null || protocolParser.getType() != 0) {
            if (ImageUtils.isEmpty(this.errorText)) {
                this.errorText = "invalid response";
            }
        } else {
            try {
                JSONObject json = new JSONObject(protocolParser.getBodyString());
                String error = json.optString("error", "");
                if (error.length() == 0) {
                    // In server-list mode any reply without an error counts as uploaded; id and
                    // server are not read.
                    if (this.serverListMode) {
                        this.uploaded = true;
                    } else {
                        String altServer;
                        this.uploadId = json.optString("id");
                        String server = json.optString("server", null);
                        // Thumbnail mode needs both id and server. alt_server is optional and
                        // becomes the second entry.
                        if (!ImageUtils.isEmpty(this.uploadId) && !ImageUtils.isEmpty(server)) {
                            altServer = json.optString("alt_server", null);
                            this.servers = ImageUtils.isEmpty(altServer) ? new String[]{server} : new String[]{server, altServer};
                            this.uploaded = true;
                        } else {
                            this.failed = true;
                            if (ImageUtils.isEmpty(this.errorText)) {
                                this.errorText = "invalid response";
                            }
                        }
                    }
                } else {
                    if (ImageUtils.isEmpty(this.errorText)) {
                        this.errorText = error;
                    }
                    this.failed = true;
                }
            }
            catch (Throwable throwable) {
                this.failed = true;
                if (ImageUtils.isEmpty(this.errorText)) {
                    this.errorText = "invalid json";
                }
            }
        }
    }

    @Override
    protected void onReadError(Attempt attempt) {
        if (ImageUtils.isEmpty(this.errorText)) {
            this.errorText = "read error";
        }
        this.addNextServer();
    }

    @Override
    protected void onSendError(Attempt attempt) {
        if (ImageUtils.isEmpty(this.errorText)) {
            this.errorText = "send error";
        }
        this.addNextServer();
    }

    public String getErrorMessage() {
        return this.errorText;
    }

    public String[] getServers() {
        return this.servers;
    }

    @Override
    protected int getTimeout() {
        // A 60 s timeout gives a read deadline 70 s after sending completes.
        return 60000;
    }

    public String getUploadId() {
        return this.uploadId;
    }

    public boolean isUploaded() {
        return this.uploaded;
    }

    public ImageUploadRequest(ClientCore clientCore, byte[] imageData, String imageName, String[] servers, String uploadId) {
        super(clientCore, NetworkCore.SecondaryNetworkCore.getInstance());
        this.imageData = imageData;
        this.imageName = imageName;
        this.requestCommand = "upload_image";
        this.servers = servers;
        this.uploadId = uploadId;
        this.serverListMode = true;
        if (servers != null && servers.length > 0) {
            this.pendingServers = new ButtonList();
            ServerSession accountConfig = clientCore.getAccountConfig();
            ServerAddress serverAddress = accountConfig.getServerAddress();
            this.pendingServers.removeAt(servers.length);
            // Each server name inherits the primary flag and tag of the account's server address.
            for (String server : servers) {
                ServerAddress serverAddress2 = new ServerAddress(server, serverAddress.isPrimary(), serverAddress.getTag());
                this.pendingServers.add(serverAddress2);
            }
        }
        // Moves the first server into attempts. With null or empty servers no attempt exists, and
        // pump ends finished with isUploaded false.
        this.addNextServer();
    }
}
