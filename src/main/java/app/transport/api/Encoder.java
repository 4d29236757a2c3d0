/*
 * Interface that transforms byte arrays and accepts a Codec to attach.
 */
package app.transport.api;

public interface Encoder {
    byte[] transform(byte[] data);

    void attachCodec(Codec codec);
}
