package app.expiry;

import app.session.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Link that the app's HTTP requests go through: each send runs on its own thread and ends
 * in the listener's onSuccess or onError.
 */
public class HttpRequestClient extends HttpClient implements Link {
	private volatile Callback listener;

	@Override
	public void setListener(Callback listener) {
		this.listener = listener;
	}

	@Override
	public void setMaxRetries(int timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	@Override
	public void updateSession(String header, String value) {
		sessionHeaders.put(header, value);
	}

	@Override
	public void sendControl(String url, String userAgent, boolean readBody, boolean followRedirects, Map<String, List<String>> headers) {
		start("GET", url, null, null, userAgent, readBody, followRedirects, headers);
	}

	@Override
	public void sendMessage(String url, byte[] body, String contentType, String userAgent, boolean readBody, boolean followRedirects,
			Map<String, List<String>> headers) {
		start("POST", url, Collections.singletonList(body), contentType, userAgent, readBody, followRedirects, headers);
	}

	@Override
	public void sendJson(String url, JSONObject body, String userAgent, boolean readBody, boolean followRedirects,
			Map<String, List<String>> headers) {
		byte[] data = StringUtils.toUtf8Bytes(body == null ? "{}" : body.toString());
		sendMessage(url, data, "application/json", userAgent, readBody, followRedirects, headers);
	}

	@Override
	public void sendBatch(String url, List<byte[]> body, String contentType, String userAgent, boolean readBody, boolean followRedirects,
			Map<String, List<String>> headers) {
		start("POST", url, body, contentType, userAgent, readBody, followRedirects, headers);
	}

	private void start(final String method, final String url, final List<byte[]> body, final String contentType, final String userAgent,
			final boolean readBody, final boolean followRedirects, final Map<String, List<String>> headers) {
		new Thread("http " + method) {
			@Override
			public void run() {
				Response response = execute(method, url, body, contentType, userAgent, readBody, followRedirects, headers);
				Callback callback = listener;
				if (callback == null) {
					return;
				}
				if (response.success) {
					callback.onSuccess(HttpRequestClient.this, response.chunks);
				} else {
					callback.onError(HttpRequestClient.this, response.status, response.error);
				}
			}
		}.start();
	}
}
