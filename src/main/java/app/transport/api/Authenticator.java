/*
 * Interface for signing byte arrays, verifying a string signature over a byte range and reporting
 * the user id.
 */
package app.transport.api;

public interface Authenticator {
    boolean isAuthenticated();

    byte[] sign(byte[] data);

    boolean checkUser(String user);

    boolean verifySignature(byte[] data, int offset, int length, String signature);

    String getUserId();
}
