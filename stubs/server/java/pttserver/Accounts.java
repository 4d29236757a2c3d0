// Stand-in for the app's server (not part of the app): users, channels and conversations, in memory.
package pttserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Loaded from a JSON file such as stubs/server/accounts.json:
 * {"network":"local","users":[{"username":"alice","password":"a1","full_name":"Alice","contacts":["bob","#ops"],"sign_in_key":"k1"}],
 *  "channels":[{"name":"ops","password":"","users":["alice","bob"],"owner":"alice"}]} (owner optional; a user or channel
 *  with "allow_locations":true takes locations; a channel with "dispatchers":["alice"] is a dispatch channel).
 * A contact whose name starts with '#' is a channel; sign_in_key is optional.
 */
public final class Accounts {
	static final class User {
		final String name;
		String password;
		String fullName;
		String email = "";
		String phone = "";
		String status = "offline";
		String statusMessage = "";
		long lastSeen;
		final Set<String> contacts = new LinkedHashSet<>();
		final Set<String> channels = new LinkedHashSet<>();
		Map<String, Object> profile = new LinkedHashMap<>();
		byte[] picture;
		byte[] thumb;
		/** The user's sign-in key: a code http://HOST:PORT/app/aso/KEY fetches the user's credentials with it. */
		String signInKey = "";
		/** The key the user's client signs with, from its status_update. */
		String publicKey;
		/** The codec names the user's client can play, from its status_update. */
		Object codec;
		long profileTs = 1;
		/** The user takes locations ("allow_locations" in his status). */
		boolean allowLocations;
		final List<Frame> offline = new ArrayList<>();
		/** Bumped on each change of the contact list; sent as snal when a keep-alive sees it move. */
		int listVersion;

		User(String name, String password) {
			this.name = name;
			this.password = password;
			this.fullName = name;
		}
	}

	static final class Channel {
		final String name;
		String password;
		final boolean adhoc;
		String title;
		/** The owner (user flag 1 in the channel's status to him), who manages its blocked list. */
		String owner = "";
		/** Blocked users by key: the get_blocked_ex entry (n name, m who blocked, t when, r release; seconds). */
		final Map<String, Map<String, Object>> blocked = new LinkedHashMap<>();
		/** Trusted and gagged (muted) users by key: the get_trusted_ex / get_muted_ex entry (n, m, t, r as blocked). */
		final Map<String, Map<String, Object>> trusted = new LinkedHashMap<>();
		final Map<String, Map<String, Object>> muted = new LinkedHashMap<>();
		/** Moderators and administrators by key (channel_admin_details); a user holds one of the two roles. */
		final Map<String, String> moderators = new LinkedHashMap<>();
		final Map<String, String> admins = new LinkedHashMap<>();
		/** Channel alert levels by user key (set_channel_alert; 1 on connect, 2 online, 3 all). */
		final Map<String, Integer> alerts = new LinkedHashMap<>();
		final Set<String> members = new LinkedHashSet<>();
		final Set<String> connected = new LinkedHashSet<>();
		/** Active emergencies by id: the emergency_start message as relayed. */
		final Map<String, Map<String, Object>> emergencies = new LinkedHashMap<>();
		/** Its members may send locations ("allow_locations" in its status). */
		boolean allowLocations;
		/** Its dispatchers (role flag 0x100 in its status to them); a channel with any is a dispatch channel. */
		final Set<String> dispatchers = new LinkedHashSet<>();
		/** A dispatch channel's open calls by id: the call object as DispatchCallTracker reads it (id, status, user, dispatcher, messages). */
		final Map<Long, Map<String, Object>> calls = new LinkedHashMap<>();

		Channel(String name, String password, boolean adhoc) {
			this.name = name;
			this.password = password == null ? "" : password;
			this.adhoc = adhoc;
			this.title = name;
		}
	}

	String network = "local";
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Channel> channels = new LinkedHashMap<>();

	static String key(String name) {
		return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
	}

	User user(String name) {
		return users.get(key(name));
	}

	Channel channel(String name) {
		return channels.get(key(name));
	}

	User addUser(String name, String password) {
		User u = new User(name, password);
		users.put(key(name), u);
		return u;
	}

	Channel addChannel(String name, String password, boolean adhoc) {
		Channel c = new Channel(name, password, adhoc);
		channels.put(key(name), c);
		return c;
	}

	static Accounts load(Path file) throws java.io.IOException {
		return parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
	}

	@SuppressWarnings("unchecked")
	public static Accounts parse(String json) {
		Map<String, Object> root = Json.object(json);
		Accounts a = new Accounts();
		if (root.get("network") != null) {
			a.network = Json.str(root, "network");
		}
		for (Object o : (List<Object>) root.getOrDefault("channels", new ArrayList<>())) {
			Map<String, Object> m = (Map<String, Object>) o;
			Channel c = a.addChannel(Json.str(m, "name"), Json.str(m, "password"), false);
			c.members.addAll(Json.strings(m.get("users")));
			c.owner = Json.str(m, "owner");
			c.allowLocations = Json.bool(m, "allow_locations");
			c.dispatchers.addAll(Json.strings(m.get("dispatchers")));
		}
		for (Object o : (List<Object>) root.getOrDefault("users", new ArrayList<>())) {
			Map<String, Object> m = (Map<String, Object>) o;
			User u = a.addUser(Json.str(m, "username"), Json.str(m, "password"));
			if (m.get("full_name") != null) {
				u.fullName = Json.str(m, "full_name");
			}
			u.email = Json.str(m, "email");
			u.phone = Json.str(m, "phone");
			u.signInKey = Json.str(m, "sign_in_key");
			u.allowLocations = Json.bool(m, "allow_locations");
			for (String c : Json.strings(m.get("contacts"))) {
				if (c.startsWith("#")) {
					u.channels.add(c.substring(1));
				} else {
					u.contacts.add(c);
				}
			}
		}
		for (Channel c : a.channels.values()) {
			for (String m : c.members) {
				User u = a.user(m);
				if (u != null) {
					u.channels.add(c.name);
				}
			}
		}
		return a;
	}
}
