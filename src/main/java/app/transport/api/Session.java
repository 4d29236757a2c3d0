/*
 * Interface reporting whether a session is open and exposing its Digester and Authenticator.
 */
package app.transport.api;

public interface Session {
    boolean isOpen();

    Digester getDigester();

    Authenticator getAuthenticatorHandle();
}
