package app.roster;

import app.device.ObjectComparator;
import app.device.ObservableCounter;
import app.session.ObjectArrayList;

import com.seldezo.platform.ButtonList;

import com.seldezo.plugins.PlugInEnvironment;

import contact.ContactFunctionCallback;
import contact.ContactStore;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in account's roster: users (type 0), channels (1), groups (3) and ad hoc
 * conversations (4), kept sorted by id, with the contact invites (AccessCode), the channel
 * invites received and queued for sending (ChannelInvite), the declined, blocked and muted names
 * and the networks that users are crosslinked from. As the account's ContactStore it loads when
 * started, and its badge is the number of channel invites.
 */
public class ContactList implements ContactStore {
	private static ObjectComparator idComparator;
	private static ObjectComparator nameComparator;

	private final ButtonList contacts = new ButtonList();
	private final ButtonList contactInvites = new ButtonList();
	private final ButtonList channelInvites = new ButtonList();
	private final ButtonList outgoingChannelInvites = new ButtonList();
	private final List<String> sharedNames = new ArrayList<>();
	private final List<String> mutedNames = new ArrayList<>();
	private final List<String> mutedChannels = new ArrayList<>();
	private final ButtonList networks = new ButtonList();
	private final ObservableCounter unreadChanges = new ObservableCounter();
	private final ObservableCounter channelChanges = new ObservableCounter();
	private final ObservableCounter inviteChanges = new ObservableCounter();
	private JSONArray saved;
	private boolean dirty;
	private boolean changed;
	private volatile boolean loading;
	private volatile boolean loaded;
	private long version;
	private long lastSync;
	private long lastUpdate;
	private String companyName;
	private String companyLogo;
	private String selfDisplayName;

	/**
	 * Orders contacts, and the ids that StatusFilter keeps, by Contact.getId.
	 */
	public static ObjectComparator getIdComparator() {
		ObjectComparator comparator = idComparator;
		if (comparator == null) {
			comparator = new ObjectComparator() {
				@Override
				public int compare(Object left, Object right) {
					return idOf(left).compareTo(idOf(right));
				}
			};
			idComparator = comparator;
		}
		return comparator;
	}

	public static ObjectComparator getNameComparator() {
		ObjectComparator comparator = nameComparator;
		if (comparator == null) {
			comparator = new ObjectComparator() {
				@Override
				public int compare(Object left, Object right) {
					return nameOf(left).compareToIgnoreCase(nameOf(right));
				}
			};
			nameComparator = comparator;
		}
		return comparator;
	}

	/**
	 * The echo contact plays back what is sent to it; it has no profile and takes no history.
	 */
	public static boolean isSpecialContact(String name) {
		return "echo".equalsIgnoreCase(name);
	}

	private static String idOf(Object o) {
		if (o instanceof Contact) {
			return ((Contact) o).getId();
		}
		return o == null ? "" : o.toString();
	}

	private static String nameOf(Object o) {
		String name = null;
		if (o instanceof Contact) {
			name = ((Contact) o).getName();
		} else if (o != null) {
			name = o.toString();
		}
		return name == null ? "" : name;
	}

	@Override
	public int getCount() {
		synchronized (contacts) {
			return contacts.size();
		}
	}

	public boolean empty() {
		return getCount() == 0;
	}

	/**
	 * Returns a copy, safe to walk while the roster changes.
	 */
	public ObjectArrayList getContacts() {
		synchronized (contacts) {
			ButtonList copy = new ButtonList();
			copy.appendAll(contacts);
			return copy;
		}
	}

	public ObjectArrayList getItems() {
		return getContacts();
	}

	public List<Contact> getAll() {
		return snapshot();
	}

	public List<Contact> snapshot() {
		List<Contact> list = new ArrayList<>();
		synchronized (contacts) {
			for (Object o : contacts) {
				list.add((Contact) o);
			}
		}
		return list;
	}

	@Override
	public void forEachContact(ContactFunctionCallback callback) {
		for (Contact c : snapshot()) {
			callback.invoke(c);
		}
	}

	/**
	 * Lists the contact, with the list's counters, unless one with its id is there; returns the listed instance, or null
	 * for a contact that is not a roster contact.
	 */
	@Override
	public Contact addContact(contact.Contact contact) {
		if (!(contact instanceof Contact)) {
			return null;
		}
		Contact added = (Contact) contact;
		synchronized (contacts) {
			int index = find(contacts, getIdComparator(), added);
			if (index >= 0) {
				return (Contact) contacts.get(index);
			}
			contacts.add(-index - 1, added);
		}
		attachCounters(added);
		changed();
		(added.getType() == 0 ? unreadChanges : channelChanges).markChanged();
		return added;
	}

	/**
	 * Takes the contact off the roster (a deleted user, a channel left); false when it was not listed.
	 */
	public boolean remove(Contact contact) {
		synchronized (contacts) {
			int index = find(contacts, getIdComparator(), contact);
			if (index < 0) {
				return false;
			}
			contacts.remove(index);
		}
		changed();
		(contact.getType() == 0 ? unreadChanges : channelChanges).markChanged();
		return true;
	}

	public Contact addSharedContact(contact.Contact contact) {
		return addContact(contact);
	}

	/**
	 * A new contact of the given type, not listed: a user (0), a channel (1), a group (3) or an
	 * ad hoc conversation (4).
	 */
	@Override
	public Contact createContact(String name, int type) {
		switch (type) {
		case 1:
			return new ChannelWithSettings(name);
		case 3:
			return new ContactGroup(name, true);
		case 4:
			return new AdhocConversation(name, null);
		default:
			return new User(name);
		}
	}

	@Override
	public Contact getOrCreateContact(String name, int type) {
		Contact c = findByName(name, type);
		return c != null ? c : addContact(createContact(name, type));
	}

	public Contact contactFor(String name, int type) {
		return getOrCreateContact(name, type);
	}

	/**
	 * Contacts whose name matches the regular expression; with mine, only those the user owns.
	 */
	@Override
	public List<contact.Contact> findContacts(String regex, boolean mine) {
		Pattern pattern;
		try {
			pattern = Pattern.compile(regex == null ? ".*" : regex, Pattern.CASE_INSENSITIVE);
		} catch (PatternSyntaxException e) {
			return null;
		}
		List<contact.Contact> found = new ArrayList<>();
		for (Contact c : snapshot()) {
			String name = c.getName();
			if (name != null && pattern.matcher(name).matches() && (!mine || ((contact.Contact) c).isOwner())) {
				found.add(c);
			}
		}
		return found;
	}

	private void changed() {
		synchronized (this) {
			changed = true;
			version++;
		}
	}

	/**
	 * Marks the list changed after a contact's attributes changed in place.
	 */
	public void refresh() {
		changed();
		channelChanges.markChanged();
	}

	// ButtonList.binarySearch gives the insertion point on a miss; this gives -(insertion point) - 1.
	private static int find(ButtonList list, java.util.Comparator<Object> comparator, Object key) {
		int index = list.binarySearch(comparator, key);
		return index < list.size() && comparator.compare(list.get(index), key) == 0 ? index : -index - 1;
	}

	// Lookups by id.

	public Contact getContact(String id) {
		if (id == null) {
			return null;
		}
		synchronized (contacts) {
			int index = find(contacts, getIdComparator(), id);
			return index >= 0 ? (Contact) contacts.get(index) : null;
		}
	}

	public Contact findById(String id) {
		return getContact(id);
	}

	public Contact getById(String id) {
		return getContact(id);
	}

	public Contact find(String id) {
		return getContact(id);
	}

	/**
	 * Returns the roster's own instance of the given contact, or null when it is not listed.
	 */
	public Contact getContact(contact.Contact contact) {
		return contact == null ? null : getContact(Contact.buildId(contact.getName(), contact.getType()));
	}

	public Contact find(contact.Contact contact) {
		return getContact(contact);
	}

	public Contact findContact(contact.Contact contact) {
		return getContact(contact);
	}

	@Override
	public Contact findContact(String id) {
		return getContact(id);
	}

	public boolean isContactPresent(contact.Contact contact) {
		return getContact(contact) == contact;
	}

	// Lookups by name.

	public Contact findByName(String name, int type) {
		return getContact(Contact.buildId(name, type));
	}

	public Contact getByName(String name, int type) {
		return findByName(name, type);
	}

	/**
	 * Looks for a user first, then a channel, a group and an ad hoc conversation.
	 */
	public Contact findByName(String name) {
		for (int type : new int[] {0, 1, 3, 4}) {
			Contact c = findByName(name, type);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	public Contact getByName(String name) {
		return findByName(name);
	}

	public User findUser(String name) {
		return (User) findByName(name, 0);
	}

	/**
	 * Finds a user by name; the user stays listed.
	 */
	@Override
	public User removeContact(String name) {
		return findUser(name);
	}

	public ChannelWithSettings findChannel(String name) {
		Contact c = findByName(name, 1);
		return c instanceof ChannelWithSettings ? (ChannelWithSettings) c : null;
	}

	public ChannelWithSettings getChannel(String name) {
		return findChannel(name);
	}

	/** A channel or an ad-hoc conversation (the contacts that are not users) by name. */
	@Override
	public ChannelWithSettings findContactByName(String name) {
		ChannelWithSettings c = findChannel(name);
		return c != null ? c : findConversation(name);
	}

	public boolean isChannelName(String name) {
		return findChannel(name) != null;
	}

	public AdhocConversation findConversation(String id) {
		Contact c = findByName(id, 4);
		return c instanceof AdhocConversation ? (AdhocConversation) c : null;
	}

	/**
	 * The ad hoc conversations still connected, in roster order.
	 */
	public ObjectArrayList getActiveConversations() {
		ButtonList list = new ButtonList();
		synchronized (contacts) {
			for (Object o : contacts) {
				if ((o instanceof AdhocConversation) && ((AdhocConversation) o).isConnected()) {
					list.add(o);
				}
			}
		}
		return list;
	}

	/**
	 * The active conversation updated longest ago, or null when there is none.
	 */
	public AdhocConversation getOldestConversation() {
		AdhocConversation oldest = null;
		ObjectArrayList active = getActiveConversations();
		for (int i = 0; i < active.size(); i++) {
			AdhocConversation c = (AdhocConversation) active.get(i);
			if ((oldest == null) || (c.getLastUpdate() < oldest.getLastUpdate())) {
				oldest = c;
			}
		}
		return oldest;
	}

	/**
	 * Users named in names, in that order; unknown names are skipped. A type other than 0
	 * yields no users.
	 */
	public List<User> getContactsFor(List<String> names, String exclude, int type) {
		List<User> users = new ArrayList<>();
		if (names != null && type == 0) {
			for (String name : names) {
				User user = findUser(name);
				if (user != null && !Contact.namesEqual(name, exclude)) {
					users.add(user);
				}
			}
		}
		return users;
	}

	/**
	 * Users named in names for a conversation of the given type: listed users are reused and the
	 * others are made, not added to the roster.
	 */
	public List<User> buildContactList(List<String> names, String exclude, int type) {
		List<User> users = new ArrayList<>();
		if (names != null) {
			for (String name : names) {
				if (name == null || Contact.namesEqual(name, exclude)) {
					continue;
				}
				User user = findUser(name);
				users.add(user != null ? user : new User(name, "", 0));
			}
		}
		return users;
	}

	// Walking the roster in its order, wrapping around, over the contacts that a selection shows
	// (ChannelRef.getContact: connected channels, online users) and that take a voice message (a
	// contact whose actions hold DIRECT_VOICE_MESSAGE, as the news contact's, refuses the PTT key).

	public Contact getNextContact(contact.Contact current) {
		return step(current, 1, false);
	}

	public Contact getPreviousContact(contact.Contact current) {
		return step(current, -1, false);
	}

	public Contact getNextChannelFrom(contact.Contact current) {
		return step(current, 1, true);
	}

	public Contact getPreviousChannel(contact.Contact current) {
		return step(current, -1, true);
	}

	private Contact step(contact.Contact current, int direction, boolean channels) {
		List<Contact> list = snapshot();
		int size = list.size();
		int start = current == null ? -1 : list.indexOf(getContact(current));
		if (start < 0 && direction < 0) {
			start = size;
		}
		for (int i = 1; i <= size; i++) {
			Contact c = list.get(((start + direction * i) % size + size) % size);
			if (channels == (c.getType() != 0) && c.isConnected() && !c.getActions().contains(UserAction.DIRECT_VOICE_MESSAGE)) {
				return c;
			}
		}
		return null;
	}

	// Counts.

	public int getDirectContactCount() {
		int count = 0;
		for (Contact c : snapshot()) {
			if (c.getType() == 0) {
				count++;
			}
		}
		return count;
	}

	public int getNonDirectCount() {
		return getCount() - getDirectContactCount();
	}

	public boolean hasUnconnected() {
		for (Contact c : snapshot()) {
			if (c instanceof ChannelContact && !((ChannelContact) c).isConnected()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasOnlineContacts() {
		for (Contact c : snapshot()) {
			if (c.getStatus() != 0) {
				return true;
			}
		}
		return false;
	}

	public int getUnreadTotal() {
		int total = 0;
		for (Contact c : snapshot()) {
			total += ((contact.Contact) c).getUnreadCount();
		}
		return total;
	}

	/**
	 * Gives the contact the list's counter of its kind (users' unread or channels' unread) for its
	 * playback queue; its pending queue gets none.
	 */
	public void attachCounters(Contact contact) {
		if (contact != null) {
			contact.setAudioPair(null, contact.getType() == 0 ? unreadChanges : channelChanges);
		}
	}

	public ObservableCounter getUnreadChanges() {
		return unreadChanges;
	}

	public ObservableCounter getChannelChanges() {
		return channelChanges;
	}

	public ObservableCounter getInviteChanges() {
		return inviteChanges;
	}

	// Contact invites: codes handed out to users not yet in the roster.

	/**
	 * Removes and returns the invite that was handed to the named user.
	 */
	public AccessCode removeContactInvite(String username) {
		synchronized (contactInvites) {
			for (int i = 0; i < contactInvites.size(); i++) {
				AccessCode code = (AccessCode) contactInvites.get(i);
				if (Contact.namesEqual(code.getUsername(), username)) {
					contactInvites.remove(i);
					return code;
				}
			}
		}
		return null;
	}

	/**
	 * Finds the invite with the given code and uses it once. A code that is used up or expired
	 * leaves the list, and goes into removed when that is given.
	 */
	public AccessCode removeContactInviteByCode(String code, ButtonList removed) {
		synchronized (contactInvites) {
			int index = find(contactInvites, AccessCode.getCodeComparator(), code);
			if (index < 0) {
				return null;
			}
			AccessCode invite = (AccessCode) contactInvites.get(index);
			if (!invite.consumeOne() || !invite.isUsable()) {
				contactInvites.remove(index);
				if (removed != null) {
					removed.add(invite);
				}
			}
			return invite;
		}
	}

	// Channel invites received.

	public int getPendingInviteCount() {
		synchronized (channelInvites) {
			return channelInvites.size();
		}
	}

	public int getInviteCount() {
		return getPendingInviteCount();
	}

	public int getChannelInviteCount() {
		return getPendingInviteCount();
	}

	/**
	 * The invite to show on its own: the only one, or null when there are none or several.
	 */
	public ChannelInvite getSingleInvite() {
		synchronized (channelInvites) {
			return channelInvites.size() == 1 ? (ChannelInvite) channelInvites.get(0) : null;
		}
	}

	/**
	 * The most recent invite, or null.
	 */
	public ChannelInvite getChannelInvite() {
		synchronized (channelInvites) {
			return channelInvites.isEmpty() ? null : (ChannelInvite) channelInvites.get(channelInvites.size() - 1);
		}
	}

	public ObjectArrayList getChannelInvites() {
		synchronized (channelInvites) {
			ButtonList copy = new ButtonList();
			copy.appendAll(channelInvites);
			return copy;
		}
	}

	public void removeChannelInvite(ChannelInvite invite) {
		synchronized (channelInvites) {
			channelInvites.remove(invite);
		}
		inviteChanges.markChanged();
	}

	public void clearPendingInvites() {
		synchronized (channelInvites) {
			channelInvites.clear();
		}
		inviteChanges.markChanged();
	}

	// Channel invites queued until their user comes online.

	/**
	 * Removes and returns the invites queued for the named user, or null when there are none.
	 */
	public ObjectArrayList removeOutgoingChannelInvites(String username) {
		ButtonList found = null;
		synchronized (outgoingChannelInvites) {
			for (int i = outgoingChannelInvites.size() - 1; i >= 0; i--) {
				ChannelInvite invite = (ChannelInvite) outgoingChannelInvites.get(i);
				if (Contact.namesEqual(invite.getInvitedBy(), username)) {
					if (found == null) {
						found = new ButtonList();
					}
					found.add(0, invite);
					outgoingChannelInvites.remove(i);
				}
			}
		}
		return found;
	}

	// Names the user declined, blocked or muted.

	public boolean isSharedName(String name) {
		return containsName(sharedNames, name);
	}

	public boolean isMutedName(String name) {
		return containsName(mutedNames, name);
	}

	public boolean isChannelMuted(String name) {
		return containsName(mutedChannels, name);
	}

	public List<String> getBlockedIds() {
		synchronized (mutedNames) {
			return new ArrayList<>(mutedNames);
		}
	}

	/**
	 * Names the server is to ignore: the declined and the blocked users.
	 */
	public List<String> getIgnoreList() {
		List<String> list = new ArrayList<>();
		synchronized (sharedNames) {
			list.addAll(sharedNames);
		}
		list.addAll(getBlockedIds());
		return list;
	}

	/**
	 * Users and channels whose status the client subscribes to.
	 */
	public List<Contact> getSubscribedContacts() {
		List<Contact> list = new ArrayList<>();
		for (Contact c : snapshot()) {
			if (c.getType() == 0 || c.getType() == 1) {
				list.add(c);
			}
		}
		return list;
	}

	private static boolean containsName(List<String> names, String name) {
		synchronized (names) {
			for (String n : names) {
				if (Contact.namesEqual(n, name)) {
					return true;
				}
			}
		}
		return false;
	}

	// The network: its company name and logo, and the networks users are crosslinked from.

	@Override
	public String getDatabaseName() {
		return companyName == null ? "" : companyName;
	}

	@Override
	public String getStorageKey() {
		return companyLogo;
	}

	@Override
	public NetworkProfile getContactSnapshot(String id) {
		synchronized (networks) {
			for (Object o : networks) {
				NetworkProfile network = (NetworkProfile) o;
				if (network.getId().equalsIgnoreCase(id)) {
					return network;
				}
			}
		}
		return null;
	}

	public String getSelfDisplayName() {
		return selfDisplayName;
	}

	/**
	 * The user's own display name; empty while it is not known.
	 */
	@Override
	public String getPath() {
		return selfDisplayName == null ? "" : selfDisplayName;
	}

	@Override
	public String getUserName() {
		return "";
	}

	/**
	 * Whether contacts were added since the list was last saved.
	 */
	@Override
	public boolean isChanged() {
		return changed;
	}

	@Override
	public synchronized long getVersion() {
		return version;
	}

	@Override
	public boolean isLoading() {
		return loading;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public boolean isReady() {
		return loaded && !loading;
	}

	@Override
	public boolean isInitialized() {
		return loaded;
	}

	/**
	 * The roster is never migrated here.
	 */
	@Override
	public boolean isMigrating() {
		return false;
	}

	@Override
	public synchronized long getLastSyncTime() {
		return lastSync;
	}

	@Override
	public synchronized void setLastSync(long value) {
		lastSync = value;
	}

	@Override
	public synchronized void setLastUpdate(long value) {
		lastUpdate = value;
	}

	// As a plug-in: started with the account, the badge counts the channel invites.

	@Override
	public void start3(PlugInEnvironment environment, Function0<Unit> onComplete) {
		load();
		onComplete.invoke();
	}

	@Override
	public void stop() {
	}

	@Override
	public Observable<Integer> observeBadgeCount() {
		return inviteChanges.getCountData();
	}

	// Saving: the roster is kept as JSON, and a save marks it for a sync with the server.

	@Override
	public void save() {
		JSONArray array = new JSONArray();
		for (Contact c : snapshot()) {
			array.put(c.toJsonBase());
		}
		synchronized (this) {
			saved = array;
			dirty = true;
			changed = false;
			lastUpdate = System.currentTimeMillis();
		}
	}

	@Override
	public void saveAll() {
		save();
	}

	@Override
	public void flush() {
		if (isChanged()) {
			save();
		}
	}

	/**
	 * Builds the roster of a stored account that is not signed in: its saved status, else its config,
	 * holds the "contacts" array that save() writes. The live session's arguments (the others) play no
	 * part in a stored roster.
	 */
	public void parseFullState(JSONObject status, JSONObject config, Object session, boolean directConnect, String username,
			int protocolVersion, Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h) {
		JSONArray array = status == null ? null : status.optJSONArray("contacts");
		if (array == null && config != null) {
			array = config.optJSONArray("contacts");
		}
		synchronized (this) {
			saved = array;
		}
		load();
	}

	/**
	 * Rebuilds the roster from the last save; contacts still listed keep their instances, and those
	 * read anew get the list's counters, as addContact gives them.
	 */
	@Override
	public void load() {
		JSONArray array;
		synchronized (this) {
			array = saved;
		}
		if (array == null) {
			loaded = true;
			return;
		}
		loading = true;
		ButtonList list = new ButtonList();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			Contact read = json == null ? null : Contact.fromJson(json);
			if (read == null) {
				continue;
			}
			Contact existing = getContact(read.getId());
			Object item = existing != null ? existing : read;
			int index = find(list, getIdComparator(), item);
			if (index < 0) {
				list.add(-index - 1, item);
				if (existing == null) {
					attachCounters(read);
				}
			}
		}
		synchronized (contacts) {
			contacts.clear();
			contacts.appendAll(list);
		}
		loading = false;
		loaded = true;
		changed();
		channelChanges.markChanged();
	}

	/**
	 * Reports whether a save happened since the last call, so each save leads to one sync.
	 */
	@Override
	public synchronized boolean isDirty() {
		boolean result = dirty;
		dirty = false;
		return result;
	}

	@Override
	public void reset() {
		synchronized (contacts) {
			contacts.clear();
		}
		synchronized (contactInvites) {
			contactInvites.clear();
		}
		synchronized (channelInvites) {
			channelInvites.clear();
		}
		synchronized (outgoingChannelInvites) {
			outgoingChannelInvites.clear();
		}
		for (List<String> names : new List[] {sharedNames, mutedNames, mutedChannels}) {
			synchronized (names) {
				names.clear();
			}
		}
		synchronized (networks) {
			networks.clear();
		}
		synchronized (this) {
			saved = null;
			dirty = false;
			changed = false;
			loaded = false;
			version++;
			lastSync = 0;
			lastUpdate = 0;
			companyName = null;
			companyLogo = null;
			selfDisplayName = null;
		}
		unreadChanges.markChanged();
		channelChanges.markChanged();
		inviteChanges.markChanged();
	}
}
