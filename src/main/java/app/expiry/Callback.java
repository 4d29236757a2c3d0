package app.expiry;

/**
 * Hears how a Link request ends: the response body as the chunks it was read in, or the HTTP
 * status (or -1 when nothing came back) and a reason.
 */
public interface Callback {
	void onSuccess(Link link, byte[][] data);

	void onError(Link link, int code, String message);
}
