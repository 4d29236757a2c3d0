/*
 * Per-contact state for an outgoing tunnel: server address, audio parameters, a growing delay,
 * activity timestamps and the history id of the carried message. setTunnel keeps the first valid
 * address it receives but counts every valid call. configure sets position, audio device and codec
 * settings on the base entry. Liveness uses two clocks: lastActivityTime_, set by markActive,
 * decides staleness, and the base lastPacketTime decides recent activity.
 */
package com.seldezo.client.core;

import android.os.SystemClock;

import app.transport.api.Codec;
import app.roster.Contact;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.audio.AudioParams;

public class OutgoingTunnel extends ContactEntry {
    public OutgoingTunnel(Contact contact) {
        super(contact);
    }

    /* Public methods */

    public void advanceDelay() {
        // The delay grows by 600 per call from a base in 0..9999; a negative base, or one at 10000
        // or more, resets both values to 0. Starting from -1, calls give 0, 600, 1200 and so on up
        // to 10200, then 0 again.
        if (baseDelay_ >= 0 && baseDelay_ < 10000) {
            baseDelay_ += 600;
            currentDelay_ = baseDelay_;
        } else {
            currentDelay_ = 0;
        }
        baseDelay_ = currentDelay_;
    }

    public ServerAddress getTunnel() {
        return tunnel_;
    }

    public AudioParams getAudioDevice() {
        return audioDevice_;
    }

    public int getDelay() {
        return currentDelay_;
    }

    public boolean isStale() {
        // Stale once 60000 ms of elapsedRealtime have passed since the last markActive, or since
        // createdAt if markActive was never called.
        return lastActivityTime_ + 60000L <= SystemClock.elapsedRealtime();
    }

    public boolean isRemote() {
        return isRemoteTunnel_;
    }

    public boolean isRecentlyActive() {
        return super.lastPacketTime + 15000L > SystemClock.elapsedRealtime();
    }

    public boolean isAvailable() {
        // Needs both a packet within the last 15000 ms and an earlier markConnected; nothing in
        // this class clears the connected flag.
        return isRecentlyActive() && isConnected_;
    }

    public void setTunnel(ServerAddress tunnel, int sortIndex, boolean isRemote) {
        if (tunnel != null && tunnel.isValid()) {
            super.sortIndex = sortIndex;
            startCount++;
            // A valid tunnel already held is kept, though sortIndex and startCount still update.
            if (tunnel_ == null || !tunnel_.isValid()) {
                tunnel_ = tunnel;
                isRemoteTunnel_ = isRemote;
            }
        }
    }

    public void configure(int position, AudioParams audioDevice, Codec settings) {
        super.position = position;
        audioDevice_ = audioDevice;
        super.settings = settings;
    }

    public void markActive() {
        lastActivityTime_ = SystemClock.elapsedRealtime();
    }

    public void setDelay(int value) {
        baseDelay_ = value;
    }

    /**
     * The history id of the message that this tunnel carries.
     */
    public String getBuffer() {
        return historyId_;
    }

    public void setBuffer(String historyId) {
        historyId_ = historyId;
    }

    public void markConnected() {
        isConnected_ = true;
    }

    /* Contact interface */

    @Override
    public Contact getContact3() {
        return super.contact;
    }

    @Override
    public void setContact(Contact contact) {
        super.contact = contact;
    }

    /* Object */

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Non-null settings label the tunnel "encrypted", giving for example "encrypted tunnel out
        // [2] to " followed by the contact and, if set, the audio device in parentheses.
        if (super.settings != null) {
            result.append("encrypted ");
        } else {
            result.append("unencrypted ");
        }
        result.append("tunnel out [");
        result.append(super.sortIndex);
        result.append("] to ");
        result.append(super.contact);
        if (audioDevice_ != null) {
            result.append(" (");
            result.append(audioDevice_);
            result.append(")");
        }
        return result.toString();
    }

    /* Instance data */

    private ServerAddress tunnel_;
    private boolean isRemoteTunnel_;
    private AudioParams audioDevice_;
    /**
     * -1 means no delay has been set, so the first advanceDelay yields 0.
     */
    private int baseDelay_ = -1;
    private int currentDelay_ = 0;
    /**
     * Seeded from createdAt, so isStale counts from that value until markActive is called.
     */
    private long lastActivityTime_ = super.createdAt;
    private boolean isConnected_;
    private String historyId_;
    /** How many times setTunnel took a valid address. */
    int startCount;
}
