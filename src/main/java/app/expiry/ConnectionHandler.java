package app.expiry;

/**
 * The network environment that the client's fetchers and the sign-up and setup screens use: a new
 * HTTP client for each request, and the preparation of secure connections before the first one.
 */
public interface ConnectionHandler {
	HttpRequestClient getClient();

	void connect();

	void disconnect();
}
