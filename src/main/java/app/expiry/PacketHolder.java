/*
 * Wraps one received message for handling. The message is either a packet already parsed from a
 * stream or an audio frame whose bytes become a ProtocolParser only when getPacket() is first
 * called. fromPacket is fixed by the constructor used and selects which source the accessors read.
 * The holder also carries the sender address and a pending address that handlers may replace.
 */
package app.expiry;

import com.seldezo.core.ServerAddress;

class PacketHolder {
    private final boolean fromPacket;
    private ServerAddress lastResult;
    private ServerAddress pendingResult;
    private ProtocolParser packet;
    private AudioFrame source;

    public PacketHolder(ProtocolParser protocolParser) {
        this.source = null;
        this.packet = null;
        this.pendingResult = null;
        this.lastResult = null;
        this.packet = protocolParser;
        this.fromPacket = true;
    }

    /**
     * Returns the decoded body. For a frame holder it is null until getPacket() has built the
     * parser, and it is also null while the packet is incomplete or the body is empty.
     */
    public byte[] getBytes() {
        ProtocolParser protocolParser = this.packet;
        if (protocolParser != null) {
            return protocolParser.getBody();
        }
        return null;
    }

    public ServerAddress getPending() {
        return this.pendingResult;
    }

    // Parses the frame's bytes lazily on first access.
    public ProtocolParser getPacket() {
        ProtocolParser protocolParser;
        // Holders built from a parser return it as given.
        if (!this.fromPacket) {
            if (this.packet == null) {
                this.packet = new ProtocolParser();
                AudioFrame audioFrame = this.source;
                if (audioFrame != null) {
                    protocolParser = this.packet;
                    protocolParser.append2(audioFrame.getData(), this.source.getOffset(), this.source.getLength());
                }
            }
            if (!this.packet.isFailed()) {
                this.packet.isComplete();
            }
        }
        return this.packet;
    }

    /**
     * The received message: the parsed packet from TCP, or the datagram from UDP.
     */
    public Object getMessage() {
        return this.fromPacket ? this.packet : this.source;
    }

    public ServerAddress getLastResult() {
        return this.lastResult;
    }

    public boolean isFromPacket() {
        return this.fromPacket;
    }

    public void setPending(ServerAddress pending) {
        this.pendingResult = pending;
    }

    public PacketHolder(AudioFrame audioFrame) {
        this.source = null;
        this.packet = null;
        this.pendingResult = null;
        this.lastResult = null;
        this.source = audioFrame;
        // The frame's sender seeds both the last and the pending result; setPending() later
        // replaces only the pending one.
        this.lastResult = audioFrame.getSender();
        this.pendingResult = this.lastResult;
        this.fromPacket = false;
    }
}
