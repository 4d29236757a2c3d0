// Stand-in for the app's server (not part of the app): the HTTP side, on the same port as the LT frames.
package pttserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * GET {base}download/android-servers.config (the custom-network setup), profile/NAME (JSON),
 * picture/NAME, thumb/NAME, image/ID, image_thumb/ID and media/HISTORY-ID (bytes), and the channel
 * search (suggest_query?name=, search_trending, find_channels?name=), the channels an invite link names
 * (channels-names?channels=), an invite link's code (info/CODE), app/aso/KEY/credentials (a sign-in code's user); POST user/invite (the invite-coworkers page), network/check/NAME and
 * network/generate/NAME (the transform to a team network) and report/ (a problem report); share/meta and
 * share/upload/ID (a shared-message link, whose audio GET s/ID gives), GET messages (the news), POST / (the
 * invitation service's code for an invitation), v1/shortLinks?key= (the link shortener, whose links GET
 * redirects) and abusive-user / abusive-channel (an abuse report). One request per connection.
 */
final class Http {
	private Http() {
	}

	static void serve(Server server, InputStream in, OutputStream out) throws IOException {
		String request = line(in);
		String h;
		int length = 0;
		while (!(h = line(in)).isEmpty()) {
			// Only the body's length is needed (the posted JSON or form).
			if (h.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(h.substring(15).trim());
			}
		}
		byte[] posted = in.readNBytes(length);
		String[] parts = request.split(" ");
		if (parts.length < 2) {
			return;
		}
		String path = parts[1];
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		int slash = path.lastIndexOf('/');
		String last = URLDecoder.decode(path.substring(slash + 1), StandardCharsets.UTF_8);
		String folder = path.substring(0, Math.max(0, slash));
		byte[] body = null;
		String type = "application/json";
		if (path.endsWith("/download/android-servers.config")) {
			body = server.serversConfig().getBytes(StandardCharsets.UTF_8);
		} else if (folder.endsWith("/profile")) {
			Object p = server.profileOf(last);
			body = p == null ? null : Json.write(p).getBytes(StandardCharsets.UTF_8);
		} else if (folder.endsWith("/picture") || folder.endsWith("/thumb")) {
			body = server.pictureOf(last, folder.endsWith("/thumb"));
			type = "image/jpeg";
		} else if (folder.endsWith("/image") || folder.endsWith("/image_thumb") || folder.endsWith("/media")) {
			body = server.media(folder.substring(folder.lastIndexOf('/') + 1), last);
			type = folder.endsWith("/media") ? "application/octet-stream" : "image/jpeg";
		} else if (path.endsWith("/messages") && parts[1].contains("platform=")) {
			String since = query(parts[1], "since");
			body = Json.write(server.newsSince(since.matches("[0-9]+") ? Long.parseLong(since) : 0)).getBytes(StandardCharsets.UTF_8);
		} else if (folder.endsWith("/s")) {
			body = server.sharedAudio(last);
			type = "application/octet-stream";
		} else if (folder.contains("/app/aso/") && last.equals("credentials")) {
			Object credentials = server.signInCredentials(folder.substring(folder.indexOf("/app/aso/") + 9));
			body = credentials == null ? null : Json.write(credentials).getBytes(StandardCharsets.UTF_8);
		} else if (path.endsWith("/find_channels")) {
			body = Json.write(server.searchChannels(query(parts[1], "name"))).getBytes(StandardCharsets.UTF_8);
		} else if (folder.endsWith("/info")) {
			Object info = server.invitationInfo(last);
			body = info == null ? null : Json.write(info).getBytes(StandardCharsets.UTF_8);
		} else if (path.endsWith("/channels-names")) {
			body = Json.write(server.channelNames(query(parts[1], "channels"))).getBytes(StandardCharsets.UTF_8);
		} else if (path.endsWith("/suggest_query") || path.endsWith("/search_trending")) {
			// Suggestions are the names of the matching channels as [{"text":name}] (SuggestionsCallback).
			java.util.List<Object> texts = new java.util.ArrayList<>();
			for (Object name : (java.util.List<?>) server.searchChannels(path.endsWith("/suggest_query") ? query(parts[1], "name") : "").get("channel_list")) {
				texts.add(Json.obj("text", name));
			}
			body = Json.write(texts).getBytes(StandardCharsets.UTF_8);
		}
		String status = body == null ? "404 Not Found" : "200 OK";
		String location = folder.isEmpty() && parts[0].equals("GET") ? server.longLink(last) : null;
		if (location != null) {
			body = new byte[0];
			status = "302 Found\r\nLocation: " + location;
		}
		if (parts[0].equals("POST") && path.endsWith("/user/invite")) {
			Map<String, Object> answer = server.invite(Json.object(new String(posted, StandardCharsets.UTF_8)));
			body = Json.write(answer).getBytes(StandardCharsets.UTF_8);
			status = Json.num(answer, "code", 500) == 200 ? "200 OK" : Json.num(answer, "code", 500) + " " + Json.str(answer, "status");
		}
		if (parts[0].equals("POST") && folder.endsWith("/network/check")) {
			String form = "?" + new String(posted, StandardCharsets.UTF_8);
			body = Json.write(server.checkNetwork(last, "true".equals(query(form, "generate_suggested_name")))).getBytes(StandardCharsets.UTF_8);
			status = "200 OK";
		} else if (parts[0].equals("POST") && folder.endsWith("/network/generate")) {
			body = Json.write(server.generateNetwork(last, Json.object(new String(posted, StandardCharsets.UTF_8)))).getBytes(StandardCharsets.UTF_8);
			status = "200 OK";
		} else if (parts[0].equals("POST") && path.equals("/")) {
			body = Json.write(server.invitation(Json.object(new String(posted, StandardCharsets.UTF_8)))).getBytes(StandardCharsets.UTF_8);
			status = "200 OK";
		} else if (parts[0].equals("POST") && path.endsWith("/v1/shortLinks") && !query(parts[1], "key").isEmpty()) {
			body = Json.write(server.shortLink(Json.object(new String(posted, StandardCharsets.UTF_8)))).getBytes(StandardCharsets.UTF_8);
			status = "200 OK";
		} else if (parts[0].equals("POST") && path.endsWith("/share/meta")) {
			body = Json.write(server.shareMeta(Json.object(new String(posted, StandardCharsets.UTF_8)))).getBytes(StandardCharsets.UTF_8);
			status = "200 OK";
		} else if (parts[0].equals("POST") && folder.endsWith("/share/upload")) {
			String base = folder.substring(0, folder.length() - "/share/upload".length());
			body = Json.write(server.shareUpload(last, posted, base.isEmpty() ? "http://" + server.address() : base)).getBytes(StandardCharsets.UTF_8);
			status = "200 OK";
		} else if (parts[0].equals("POST") && (path.endsWith("/abusive-user") || path.endsWith("/abusive-channel"))) {
			boolean kept = server.reportAbuse(path.endsWith("/abusive-user"), Json.object(new String(posted, StandardCharsets.UTF_8)));
			body = new byte[0];
			status = kept ? "200 OK" : "404 Not Found";
		} else if (parts[0].equals("POST") && path.endsWith("/report/")) {
			String form = "?" + new String(posted, StandardCharsets.UTF_8);
			Map<String, String> report = new java.util.LinkedHashMap<>();
			for (String field : new String[] {"username", "timestamp", "version", "network", "data"}) {
				report.put(field, query(form, field));
			}
			server.reports.add(report);
			body = Json.write(Json.obj("status", "OK", "code", 200)).getBytes(StandardCharsets.UTF_8);
			status = "200 OK";
		}
		if (body == null) {
			body = Json.write(Json.obj("error", "not found")).getBytes(StandardCharsets.UTF_8);
			type = "application/json";
		}
		String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		if (!parts[0].equals("HEAD")) {
			out.write(body);
		}
		out.flush();
	}

	private static String query(String target, String name) {
		int q = target.indexOf('?');
		if (q >= 0) {
			for (String pair : target.substring(q + 1).split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				b.write(c);
			}
		}
		return b.toString(StandardCharsets.UTF_8);
	}
}
