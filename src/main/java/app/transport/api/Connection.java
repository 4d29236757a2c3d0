/*
 * Interface grouping a connection's session, channel, authenticator and encoder with helpers that
 * convert between text and bytes, process byte ranges, encrypt or decrypt arrays and open a Codec
 * for a given byte array.
 */
package app.transport.api;

public interface Connection {
    Session getSession();

    String getName();

    Channel getChannel();

    String decodeText(byte[] data);

    String toText(byte[] data);

    byte[] toBytes(String text);

    String normalize(String text);

    byte[] processRange(byte[] data, int offset, int length);

    String decodeRange(byte[] data, int offset, int length);

    byte[] takeBuffer();

    int getMode();

    void setMode(int mode);

    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] data);

    Authenticator getAuthenticator();

    int getStatus();

    Encoder getEncoder();

    Codec openCodec(byte[] data);
}
