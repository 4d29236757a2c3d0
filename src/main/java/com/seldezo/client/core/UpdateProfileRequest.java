/*
 * Uploads a user or channel profile to the server and merges the profile the server returns into a
 * fresh store. The upload can include a new picture and thumbnail, or a request to delete the
 * picture. The constructor builds one payload: a UTF-8 JSON header followed by the raw picture and
 * thumbnail bytes, with headerLength_ marking where the binary part starts. The base connection is
 * given the secondary network core, and one attempt is queued when the talk session has a server
 * address. onResponse parses the returned profile, copies it into info_ and schedules a roster
 * update. Every failure path sets failed and keeps only the first error message.
 */
package com.seldezo.client.core;

import com.seldezo.platform.ImageUtils;

import app.transport.api.Authenticator;
import app.contacts.avatar.ContactRecord;
import app.cache.ChannelInfo;
import app.cache.ContactBase;
import app.cache.UserInfo;
import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.TcpConnection;
import app.expiry.VoiceConnection;
import app.session.StringUtils;
import com.seldezo.core.ServerAddress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UpdateProfileRequest extends BaseConnection {
    public UpdateProfileRequest(ClientCore session, ContactRecord profile, byte[] picture, byte[] thumbnail, boolean delete) {
        super(session, NetworkCore.SecondaryNetworkCore.getInstance());

        // An exception while building leaves payload_ null, which buildRequest then logs and
        // answers with null.
        try {
            JSONObject json = new JSONObject();
            json.put("command", "update_profile");
            json.put("profile", profile.toJsonState());
            // chunkSize totals the binary bytes after the header. It stays 0 when deleting, or
            // when either image is missing.
            int chunkSize = 0;
            if (delete) {
                json.put("delete_picture", true);
            } else if (picture != null && thumbnail != null) {
                int offset = 0;
                {
                    JSONObject chunk = new JSONObject();
                    chunk.put("offset", offset);
                    chunk.put("size", picture.length);
                    chunk.put("type", "image/jpeg");
                    json.put("picture", chunk);
                    // Offsets count from the start of the binary part. A 1000-byte picture gets
                    // offset 0, a 200-byte thumbnail gets offset 1000, and chunkSize ends at 1200.
                    offset += picture.length;
                    chunkSize = offset;
                }
                {
                    JSONObject chunk = new JSONObject();
                    chunk.put("offset", offset);
                    chunk.put("size", thumbnail.length);
                    chunk.put("type", "image/jpeg");
                    json.put("picture_thumb", chunk);
                    chunkSize += thumbnail.length;
                }
            }
            // The payload is the JSON header followed by the picture and its thumbnail
            byte[] jsonBytes = StringUtils.toUtf8Bytes(json.toString());
            headerLength_ = jsonBytes.length;
            // With a 150-byte header and those images, payload_ is 1350 bytes: JSON at 0..149,
            // picture from 150 and thumbnail from 1150.
            payload_ = new byte[headerLength_ + chunkSize];
            System.arraycopy(jsonBytes, 0, payload_, 0, jsonBytes.length);
            int offset = headerLength_;
            // This repeats the header's picture condition, so the copied bytes match the declared
            // chunks.
            if (!delete && picture != null && thumbnail != null) {
                System.arraycopy(picture, 0, payload_, offset, picture.length);
                offset += picture.length;
                System.arraycopy(thumbnail, 0, payload_, offset, thumbnail.length);
            }
        } catch(Throwable ignored) {
        }

        // name_ is set only for channels, and onResponse uses it to choose the channel parser.
        // User profiles take their name from the reply's "user" field instead.
        if (profile instanceof ChannelInfo) {
            name_ = profile.getName();
            info_ = new ChannelInfo();
        } else {
            info_ = new UserInfo();
        }

        ServerAddress tunnel = session.getTalkSession().getServerAddress();
        if (tunnel != null) {
            // The attempt targets the current roster's contact and reuses the tunnel's primary
            // flag and tag.
            attempts.add(new BaseConnection.Attempt(new ServerAddress(session.getCurrentRoster().getContact(),
                    tunnel.isPrimary(), tunnel.getTag())));
        }
    }

    /* Public methods */

    public String getError() {
        return error_;
    }

    public ContactBase getProfileStore() {
        return info_;
    }

    public boolean isOk() {
        return !super.failed;
    }

    /* BaseConnection */

    @Override
    protected int getTimeout() {
        return 600000;
    }

    @Override
    protected VoiceConnection createTransport(BaseConnection.Attempt attempt) {
        return new TcpConnection();
    }

    @Override
    protected byte[] buildRequest(BaseConnection.Attempt attempt) {
        if (attempt == null) {
            return null;
        }
        VoiceConnection transport = attempt.transport;
        // A null payload, left by a failure in the constructor, is reported the same way as a
        // missing transport.
        if (transport == null || payload_ == null) {
            Logger.logError("Can't set profile data (can't create connection)");
            return null;
        }
        // Primary addresses send the chunk packet with no authenticator. Other addresses need the
        // active talk stream; without it the error is logged and null is returned.
        if (attempt.contact.isPrimary()) {
            return PacketBuilder.buildChunkPacket(true, payload_, authToken,
                    transport.getProtocol(), transport.getStatusText(), host, null, null,
                    headerLength_, "j+", null, null);
        }
        Authenticator auth = session.getActiveTalkStream();
        if (auth != null) {
            return PacketBuilder.buildChunkPacket(true, payload_, authToken,
                    transport.getProtocol(), transport.getStatusText(), host, null, null,
                    headerLength_, "j+", null, auth);
        }
        Logger.logError("Can't set profile data (can't encrypt data)");
        return null;
    }

    @Override
    protected void onResponse(BaseConnection.Attempt attempt) {
        ProtocolParser response = attempt.response;

        // The raw body is captured first so that the invalid-response message can include it.
        StringBuilder r = new StringBuilder();
        if (response != null) {
            r.append(response.getBodyString());
        }

        if (response == null || response.getType() != 0) {
            super.failed = true;
            setErrorIfEmpty(new StringBuilder("invalid response [").append(r).append("]").toString());
            return;
        }

        try {
            JSONObject json = new JSONObject(response.getBodyString());
            String error = json.optString("error", "");
            if (error.length() == 0) {
                ArrayList<ContactBase> profiles = new ArrayList<ContactBase>();
                List<ContactBase> pc = profiles;
                // If fromJsonObject returns null, profiles stays empty and no roster update is
                // scheduled, yet the request still counts as successful.
                if (name_ != null) {
                    JSONObject profile = json.getJSONObject("profile");
                    ChannelInfo channel = ChannelInfo.fromJsonObject(profile);
                    if (channel != null) {
                        channel.setName(name_);
                        channel.copyTo(info_);
                        profiles.add(channel);
                    }
                } else {
                    JSONObject profile = json.getJSONObject("profile");
                    UserInfo user = UserInfo.fromJsonObject(profile);
                    if (user != null) {
                        user.setName(profile.getString("user"));
                        user.copyTo(info_);
                        profiles.add(user);
                    }
                }
                if (!profiles.isEmpty()) {
                    // The roster update runs later through runWhenReady, with the new profile as
                    // its only entry.
                    session.runWhenReady(() -> session.onRosterUpdated(pc, null, false));
                }
            } else {
                super.failed = true;
                setErrorIfEmpty(new StringBuilder("server error [").append(error).append("]").toString());
                return;
            }
        } catch(Throwable e) {
            // This path also covers a missing "profile" or "user" field, even though the message
            // says invalid json.
            super.failed = true;
            setErrorIfEmpty(new StringBuilder("invalid json [").append(response.getBodyString()).append("]").toString());
        }
    }

    @Override
    protected void onReadError(BaseConnection.Attempt attempt) {
        super.failed = true;
        // An earlier, more specific error takes priority; this text is used only when none is set.
        if (ImageUtils.isEmpty(error_)) {
            error_ = "failed to receive response";
        }
        super.onReadError(attempt);
    }

    @Override
    protected void onSendError(BaseConnection.Attempt attempt) {
        super.failed = true;
        if (ImageUtils.isEmpty(error_)) {
            error_ = "failed to send request";
        }
        super.onSendError(attempt);
    }

    /* Private method */

    private void setErrorIfEmpty(String message) {
        // The first error wins, so a later generic failure does not overwrite a server message.
        if (ImageUtils.isEmpty(error_)) {
            error_ = message;
        }
    }

    /* Instance data */

    private String name_;
    /**
     * Starts as an empty ChannelInfo or UserInfo that matches the profile type, and is filled only
     * by a successful response.
     */
    private final ContactBase info_;
    private String error_;
    private byte[] payload_;
    private int headerLength_;

    /* Nested types */

    public interface ProfileListener {
        void onProfileUpdated(ContactRecord profile);
        void onUpdateFailed();
    }
}
