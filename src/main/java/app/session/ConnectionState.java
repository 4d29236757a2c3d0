/*
 * Exposes an endpoint, a retry count and secure and connected flags, with setters for connected
 * and reconnecting state.
 */
package app.session;

public interface ConnectionState {

	String getEndpoint();

	int getRetryCount();

	boolean isConnected();

	boolean isSecure();

	void setConnected(boolean connected);

	void setReconnecting(boolean reconnecting);

}
