/*
 * Callbacks a session component implements: open, ready, reconnect, timeout, stop, close and
 * disconnect events, error and raw data reports, and hooks that inspect each parsed packet with
 * its JSON and can produce a response address.
 */
package app.expiry;

import com.seldezo.core.ServerAddress;

import org.json.JSONObject;

public interface SessionListener {
    ServerAddress createResponse(ProtocolParser packet, JSONObject json);

    ServerAddress getPending();

    boolean handlePacket(ProtocolParser packet, JSONObject json);

    boolean isActive();

    boolean isBusy();

    boolean isSupported(String name);

    void onClose();

    void onData(int kind, int id, byte[] data);

    void onDisconnect();

    void onError(String message);

    void onOpen();

    void onPacket(boolean incoming, VoiceConnection connection, ProtocolParser packet, JSONObject json);

    void onReady();

    void onReconnect();

    void onStop();

    void onTimeout();
}
