/*
 * Interface for a channel that takes byte ranges, returns bytes and accepts a Codec.
 */
package app.transport.api;

public interface Channel {
    boolean isReady();

    byte[] receive(byte[] data, int offset, int length);

    void attach(Codec codec);
}
