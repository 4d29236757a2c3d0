/*
 * Interface that digests a byte array into raw bytes or a hex string.
 */
package app.transport.api;

public interface Digester {
    byte[] digest(byte[] data);

    String digestHex(byte[] data);
}
