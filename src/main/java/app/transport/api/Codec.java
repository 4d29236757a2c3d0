/*
 * Interface that processes byte ranges, encodes whole arrays and flushes pending output as bytes.
 */
package app.transport.api;

public interface Codec {
    byte[] process(byte[] data, int offset, int length);

    boolean isReady();

    byte[] flush();

    byte[] encode(byte[] data);
}
