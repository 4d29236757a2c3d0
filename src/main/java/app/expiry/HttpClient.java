package app.expiry;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one HTTP request on the calling thread and returns its Response.
 */
public class HttpClient {
	protected int timeoutMs = 15000;
	protected final Map<String, String> sessionHeaders = new LinkedHashMap<>();

	public static class Response {
		public boolean success;
		public int status = -1;
		public String error;
		public byte[] data;
		public byte[][] chunks;
	}

	public Response download(String url, String userAgent, boolean readBody, boolean followRedirects, Map<String, List<String>> headers) {
		return execute("GET", url, null, null, userAgent, readBody, followRedirects, headers);
	}

	protected Response execute(String method, String url, List<byte[]> body, String contentType, String userAgent, boolean readBody,
			boolean followRedirects, Map<String, List<String>> headers) {
		Response response = new Response();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			connection.setInstanceFollowRedirects(followRedirects);
			if (userAgent != null) {
				connection.setRequestProperty("User-Agent", userAgent);
			}
			if (contentType != null) {
				connection.setRequestProperty("Content-Type", contentType);
			}
			for (Map.Entry<String, String> header : sessionHeaders.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (headers != null) {
				for (Map.Entry<String, List<String>> header : headers.entrySet()) {
					for (String value : header.getValue()) {
						connection.addRequestProperty(header.getKey(), value);
					}
				}
			}
			if (body != null) {
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					for (byte[] part : body) {
						if (part != null) {
							out.write(part);
						}
					}
				}
			}
			response.status = connection.getResponseCode();
			response.success = response.status >= 200 && response.status < 300;
			if (!response.success) {
				response.error = connection.getResponseMessage();
			} else if (readBody) {
				List<byte[]> chunks = new ArrayList<>();
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) > 0) {
						byte[] chunk = new byte[read];
						System.arraycopy(buffer, 0, chunk, 0, read);
						chunks.add(chunk);
						all.write(chunk);
					}
				}
				response.chunks = chunks.toArray(new byte[0][]);
				response.data = all.toByteArray();
			} else {
				response.chunks = new byte[0][];
			}
		} catch (Throwable t) {
			response.success = false;
			response.error = t.getClass().getName() + "; " + t.getMessage();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}
}
