package app.expiry;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * An HTTP request that runs in the background and reports to its Callback. With readBody false
 * the response body is not read; headers adds request headers, a name to its values.
 */
public interface Link {
	void setListener(Callback listener);

	void setMaxRetries(int timeoutMs);

	void updateSession(String header, String value);

	void sendControl(String url, String userAgent, boolean readBody, boolean followRedirects, Map<String, List<String>> headers);

	void sendMessage(String url, byte[] body, String contentType, String userAgent, boolean readBody, boolean followRedirects,
			Map<String, List<String>> headers);

	void sendJson(String url, JSONObject body, String userAgent, boolean readBody, boolean followRedirects, Map<String, List<String>> headers);

	void sendBatch(String url, List<byte[]> body, String contentType, String userAgent, boolean readBody, boolean followRedirects,
			Map<String, List<String>> headers);
}
