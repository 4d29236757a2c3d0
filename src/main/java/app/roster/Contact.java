/*
 * Keeps the shared state of a roster entry whose kind is a type code (0, 1, 3 or 4 as fromJson
 * builds them), along with the logic its subclasses reuse. Identity comes from name and type
 * through buildId and is cached in cachedId until setName clears it; equals compares those ids.
 * Message items pass through four lists guarded by this object's monitor. enqueue fills the
 * playback and pending queues, then raises the counters and a badge after the lock is released;
 * resetQueues, removeFromQueues and clearQueues undo this the same way. One PendingAction at a
 * time records an add, delete, rename or channel setting change, and finishAction keeps or reverts
 * it. The listener sets and the badge list each lock on themselves.
 */
package app.roster;

import contact.ContactBadge;
import contact.ContactChangeListener;
import contact.ContactStatusListener;
import app.contacts.avatar.ContactRecord;
import app.ptt.snapshot.Snapshot;
import app.history.MessageItem;
import app.cache.ContactBase;
import app.device.Clock;
import app.device.ObservableCounter;
import app.transport.api.Authenticator;
import app.session.BooleanHolder;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import app.text.TextBuilders;
import com.seldezo.core.AudioUtils;
import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Contact implements contact.Contact, Snapshot {

	public static final int ZERO = 0;

	/**
	 * Created lazily by enqueue, filled through MessageItem.idComparator and touched only under
	 * this object's monitor. A null list and an empty list both mean no items.
	 */
	protected ObjectArrayList playbackQueue;
	protected ObjectArrayList pendingQueue;
	/**
	 * Set together by setAudioPair, and either may be null. pendingCounter follows the pending
	 * queue and queueCounter the playback queue; both are updated outside the monitor.
	 */
	protected ObservableCounter pendingCounter;
	protected ObservableCounter queueCounter;
	/**
	 * Created on first insert and replaced only under this object's monitor. drainItems,
	 * clearQueues, resetFlags and clearItems set items back to null, while clearDeferred empties
	 * deferredItems but keeps the list.
	 */
	private ObjectArrayList items;
	private ObjectArrayList deferredItems;
	
	/**
	 * At most one action is outstanding. While it is set, every begin* method refuses a second
	 * one, and canRename, canRemove and canUpdate ask it what it allows.
	 */
	protected PendingAction pendingAction;
	
	/**
	 * Built lazily by getId from name and type; setName resets it so the next getId rebuilds it.
	 */
	protected String cachedId;
	protected String name;
	protected String alias;
	protected boolean visible;
	protected boolean hasVoice;
	/**
	 * setStatus keeps this within 0..6 for types 1, 3 and 4 and within 0..5 for type 0, storing 0
	 * for anything outside; other type codes keep any value.
	 */
	protected int state;
	protected int platform;
	protected int level;
	/**
	 * Bit set tested bit by bit: 1, 2, 4, 8, 16 and 512 each have an accessor, and setFlags
	 * derives messageFlags from bit 4096. getUpdateTime returns the whole value.
	 */
	protected long flags;
	protected long extraFlags;
	private int imagesPermission;
	private long maxFileSize;
	private long downloadSize;
	/**
	 * Bits 0x1, 0x2, 0x4, 0x8, 0x10 and 0x20 are set by clearListeners, clearHistory,
	 * flushPending, unsubscribe, sync and resetBadges, and the matching queries test for the bit
	 * being clear. refresh and resetFlags(false) zero it, and drainItems also uses it as a mask
	 * against item flags.
	 */
	protected int stateFlags;
	/**
	 * Either null or a non-empty list sorted by host, as setAddresses stores it. It is held by
	 * reference, so copyTo and copyFieldsTo make the target share the same list.
	 */
	protected List<ServerAddress> addresses;
	protected ServerAddress defaultAddress;
	protected int userFlags;
	protected int rank = 0;
	protected Authenticator authenticator;
	protected int sortIndex;
	/**
	 * Each set locks on itself for add, remove and notify. A listener whose isVisible is true
	 * after its callback is dropped from the set.
	 */
	private final Set<ContactStatusListener> statusListeners = new HashSet<ContactStatusListener>();
	private final Set<ContactChangeListener> changeListeners = new HashSet<ContactChangeListener>();
	/**
	 * Rebuilt by setFlags: it holds both direct message actions when flags bit 4096 is set, and
	 * nothing otherwise. copyTo and copyFieldsTo replace the target's contents rather than sharing
	 * the list.
	 */
	private final List<UserAction> messageFlags = new ArrayList<UserAction>();
	/**
	 * Every added badge, duplicates included. addBadge and removeBadge recompute badge from this
	 * list under the list's lock, while setBadge and clearTemporaryState overwrite badge directly.
	 */
	private final List<ContactBadge> badges = new ArrayList<ContactBadge>();
	private ContactBadge badge = ContactBadge.EMPTY;
	protected int sortMode = 0;
	protected boolean selected = false;
	protected boolean hidden = false;
	// False for a stand-in built only to show a row, not one of the account's stored contacts.
	protected boolean persistent = true;
	
	protected int type;
	protected long lastSeenTime;
	protected long createdTime;
	protected ContactBase profile;
	/**
	 * Created time of the last record applyRecord accepted; 0 means none. isSelected treats the
	 * exact value 1 as selected.
	 */
	protected long lastRecordTime;
	protected String fullName;
	/**
	 * Timestamp of the profile the server last reported; 0 while none was reported.
	 */
	protected long profileTime;
	protected Object cachedState;
	protected Object cachedExtras;
	protected boolean showDisplayName;
	protected boolean favorite;
	protected ObservableCounter channelManager;
	protected ObservableCounter channelState;
	
	/**
	 * Calls createProfile from the constructor, so a subclass override runs before that subclass's
	 * field initializers and constructor body and must not rely on them.
	 */
	public Contact(int type) {
		visible = true;
		state = 0;
		rank = 0;
		sortMode = 0;
		selected = false;
		hidden = false;
		this.type = type;
		this.profile = createProfile();
	}

    /**
     * 将 JSON 反序列化为对应的 Contact 实例。
     *
     * <p>根据 {@code type} 字段路由到对应子类：
     * <ul>
     *   <li>0 → User</li>
     *   <li>1 → Channel</li>
     *   <li>3 → ContactGroup</li>
     *   <li>4 → AdhocConversation</li>
     * </ul>
     * 新建对象的 {@code visible} 设为 false。
     *
     * @param json JSON 序列化对象，不能为 null
     * @return 解析后的 Contact 实例；name 为空或 type 未知时返回 null
     */
    public static Contact fromJson(JSONObject json) {
		Contact contact = null;
		String name = json.optString("name");
		if (!ImageUtils.isEmpty(name)) {
			int type = json.optInt("type");
			switch (type) {
			case 0:
				contact = new User(name);
				break;
			case 1:
				contact = new ChannelWithSettings(name);
				break;
			case 3:
				contact = new ContactGroup(name, true);
				break;
			case 4:
				{
					// Only type 4 reads a second key. toJsonBase writes that key from alias.
					String conversationName = json.optString("conversation_name");
					contact = new AdhocConversation(name, conversationName);
				}
				break;
			}
			if (contact != null) {
				contact.visible = false;
			}
		}
		return contact;
	}

	public JSONObject toJson() {
		return null;
	}
	
	@Override
	public abstract Contact clone();
	
	public ContactBase getProfile() {
		return profile;
	}
	
	public ContactRecord getRecord() {
		return profile;
	}
	
	protected abstract ContactBase createProfile();
	
	/**
	 * Writes name and type, and for type 4 the alias under conversation_name, which are the keys
	 * fromJson reads back. A JSONException is swallowed, and the object built so far is returned.
	 */
	public JSONObject toJsonBase() {
		JSONObject json = new JSONObject();
		try {
			json.put("name", this.name);
			json.put("type", type);
			if (type == 4) {
				json.put("conversation_name", this.alias);
			}
		}
		catch (JSONException unused2) {
		}
		return json;
	}
	
	/**
	 * Compares against getId, so the id is built and cached on first use. A null argument never
	 * matches.
	 */
	public boolean hasId(String id) {
		return (id != null) && (getId().equals(id));
	}
	
	public boolean hasName(String name) {
		return Companion.matches(this.name, name);
	}
	
	public boolean hasSameId(Contact c) {
		return (c != null) && (hasId(c.getId()));
	}
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof Contact) && (hasSameId((Contact) o));
	}
	
	/**
	 * Returns true at once for the same instance; otherwise type and name are matched through
	 * Companion.matches rather than through ids.
	 */
	@Override
	public boolean isSameContact(contact.Contact c) {
		return (c != null) && ((c == this) || (isSameTypeAndName(c.getType(), c.getName())));
	}
	
	public boolean isSameTypeAndName(int type, String name) {
		return (this.type == type) && (Companion.matches(this.name, name));
	}
	
	public boolean isSameState(Contact c) {
		return (c != null) && (c.state == this.state);
	}
    
	/**
	 * Full copy used by copyBaseTo: identity and alias, flags and addresses, then copyStateTo for
	 * the lists, badges, times and profile. Addresses, authenticator and profile end up shared by
	 * reference with the target.
	 */
	protected void copyTo(Contact c) {
        if (c == null) {
            return;
        }
        c.cachedId = this.cachedId;
		c.name = this.name;
		c.alias = this.alias;
		c.visible = this.visible;
		c.hasVoice = this.hasVoice;
		c.state = this.state;
        c.platform = this.platform;
        c.level = this.level;
		c.flags = this.flags;
		c.messageFlags.clear();
		c.messageFlags.addAll(this.messageFlags);
		c.extraFlags = this.extraFlags;
		c.stateFlags = this.stateFlags;
		c.addresses = this.addresses;
		c.defaultAddress = this.defaultAddress;
		c.userFlags = this.userFlags;
		c.rank = this.rank;
		c.authenticator = this.authenticator;
		c.sortIndex = this.sortIndex;
		copyStateTo(c);
	}
	
	/**
	 * Copies status, flags, addresses, rank and sort index only. The target's name, alias,
	 * cachedId, lists and profile stay as they were, and syncTo relies on this to refresh another
	 * instance of the same contact.
	 */
	public void copyFieldsTo(Contact c) {
        if (c == null) {
            return;
        }
		c.state = this.state;
        c.platform = this.platform;
        c.level = this.level;
		c.flags = this.flags;
		c.messageFlags.clear();
		c.messageFlags.addAll(this.messageFlags);
		c.extraFlags = this.extraFlags;
		c.stateFlags = this.stateFlags;
		c.addresses = this.addresses;
		c.defaultAddress = this.defaultAddress;
		c.userFlags = this.userFlags;
		c.rank = this.rank;
		c.authenticator = this.authenticator;
		c.sortIndex = this.sortIndex;
	}
	
	/**
	 * Each source list is copied into a fresh ButtonList under this object's monitor, and then all
	 * four are installed under the target's monitor, so the two locks are never held at once.
	 */
	public boolean copyStateTo(Contact c) {
        if (c == null) {
            return false;
        }
		ButtonList playbackQueue = null;
		synchronized (this) {
			if (this.playbackQueue != null) {
				playbackQueue = new ButtonList();
				playbackQueue.appendAll(this.playbackQueue);
			}
		}
		ButtonList pendingQueue = null;
		synchronized (this) {
			// An empty pending queue arrives in the target as null, while the other lists are
			// copied even when empty.
			if ((this.pendingQueue != null) && (!this.pendingQueue.empty())) {
				pendingQueue = new ButtonList();
				pendingQueue.appendAll(this.pendingQueue);
			}
		}
		ButtonList items = null;
		synchronized (this) {
			if (this.items != null) {
				items = new ButtonList();
				items.appendAll(this.items);
			}
		}
		ButtonList deferredItems = null;
		synchronized (this) {
			if (this.deferredItems != null) {
				deferredItems = new ButtonList();
				deferredItems.appendAll(this.deferredItems);
			}
		}
		synchronized (c) {
			c.playbackQueue = playbackQueue;
			c.pendingQueue = pendingQueue;
			c.items = items;
			c.deferredItems = deferredItems;
			c.badges.clear();
			c.badges.addAll(this.badges);
			c.badge = this.badge;
		}
		c.lastSeenTime = this.lastSeenTime;
		c.createdTime = this.createdTime;
		c.profile = this.profile;
		c.lastRecordTime = this.lastRecordTime;
		c.pendingAction = this.pendingAction;
		c.sortMode = this.sortMode;
		c.hasVoice = this.hasVoice;
		return false;
	}
	
	/**
	 * Moves the pending action from c to this contact and leaves c with none; any action this
	 * contact already had is overwritten.
	 */
	public void transferAction(Contact c) {
		if (c != null) {
			this.pendingAction = c.pendingAction;
			c.pendingAction = null;
		}
	}
	
	@Override
	public int getPlatform() {
		return this.platform;
	}
	
	@Override
	public String getId() {
		// Built on the first call and kept until setName clears cachedId.
		if (this.cachedId == null) {
			this.cachedId = buildId(this.name, this.type);
		}
		return cachedId;
	}
	
	/**
	 * Case-insensitive prefix test. Strings shorter than the literal are rejected before the
	 * region compare, and anything starting with the literal in any letter case matches.
	 */
	public static boolean isLinuxoid(String authenticator) {
		return (authenticator != null) &&
			(authenticator.length() >= "linuxoid".length()) &&
			(StringUtils.compareRegionIgnoreCase(authenticator, 0, "linuxoid", 0, "linuxoid".length()) == 0);
	}
	
	/**
	 * Types 1, 3 and 4 get a literal prefix ending in a backslash (escaped in the Java literal);
	 * type 0 and any other code get none. The name then passes through
	 * ImageUtils.toLowerCaseNormalized, and the joined string through StringUtils.encode. For
	 * example, type 3 puts group\ before the normalized name.
	 */
	public static String buildId(String name, int type) {
		String prefix = "";
		switch (type) {
		case 1:
			prefix = "channel\\";
			break;
		case 3:
			prefix = "group\\";
			break;
		case 4:
			prefix = "adhoc\\";
			break;
		}
		StringBuilder sb = TextBuilders.newBuilderWith(prefix);
		sb.append(ImageUtils.toLowerCaseNormalized(name));
		return StringUtils.encode(sb.toString());
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	@Override
	public String getGroupName() {
		return this.name;
	}
	
	@Override
	public String getSubtitle() {
		return this.alias;
	}
	
	/**
	 * A non-empty alias wins, then the name, and an empty string rather than null when both are
	 * missing.
	 */
	@Override
	public String getDisplayName() {
		String name;
		if (!ImageUtils.isEmpty(this.alias)) {
			name = this.alias;
		} else if (this.name != null) {
			name = this.name;
		} else {
			name = "";
		}
		return name;
	}
	
	/**
	 * Covers 0..6, the full range setStatus accepts for types 1, 3 and 4; any other code gives
	 * unknown.
	 */
	public static String statusName(int status) {
		switch (status) {
		case 0:
			return "offline";
		case 1:
			return "standby";
		case 2:
			return "online";
		case 3:
			return "busy";
		case 4:
			return "away";
		case 5:
			return "headphones";
		case 6:
			return "connecting";
		}
		return "unknown";
	}
	
	@Override
	public int getStatus() {
		// Reports 0 while a delete is pending, whatever state holds.
		return isDeletePending() ? 0 : this.state;
	}
	
	/**
	 * The single stored address is returned only when exactly one exists and state is 1; otherwise
	 * defaultAddress, which may be null.
	 */
	@Override
	public ServerAddress getLastAddress() {
		if ((this.addresses != null) && (this.addresses.size() == 1) && (this.state == 1)) {
			return (this.addresses.get(0));
		}
		return (this.defaultAddress);
	}
	
	@Override
	public List<ServerAddress> getAddresses() {
		ArrayList<ServerAddress> al = new ArrayList<ServerAddress>();
		if (this.addresses != null) {
			al.addAll(this.addresses);
		}
		return al;
	}
	
	/**
	 * First address with priority 30 in host-sorted order, or null when there is none.
	 */
	@Override
	public ServerAddress getPreferredAddress() {
		if (this.addresses != null) {
			for (ServerAddress a : this.addresses) {
				if ((a.getPriority() == 30)) {
					return (a);
				}
			}
		}
		return (null);
	}
	
	/**
	 * Falls back to the last entry of the host-sorted list when no priority-30 address exists, and
	 * is null when there are no addresses. For example, priorities 10 and 20 give the second
	 * entry.
	 */
	@Override
	public ServerAddress getDefaultAddress() {
		ServerAddress defAddress = null;
		if (this.addresses != null) {
			for (ServerAddress a : this.addresses) {
				if ((a.getPriority() == 30)) {
					defAddress = a;
					break;
				}
			}
		}
		if ((defAddress == null) &&
				(this.addresses != null) &&
				(this.addresses.size() > 0)) {
			defAddress = addresses.get(addresses.size() - 1);
		}
		return defAddress;
	}
	
	@Override
	public ServerAddress getMainAddress() {
		return this.defaultAddress;
	}
	
	public boolean hasFlag1() {
		return (this.flags & 1L) != 0L;
	}
	
	@Override
	public boolean isGroup() {
		return (this.flags & 2L) != 0L;
	}
	
	public boolean hasFlag4() {
		return (this.flags & 4L) != 0L;
	}
	
	public boolean hasExtraFlag512() {
		return (this.extraFlags & 512L) != 0L;
	}
	
	@Override
	public boolean isAdmin() {
		return this.hidden;
	}
	
	public boolean isSelectedFlag() {
		return this.selected;
	}
	
	@Override
	public boolean isVisible() {
		return this.visible;
	}
    
	/**
	 * True when lastRecordTime is exactly 1. It is also true when the profile's created time is
	 * above 1 and equals lastRecordTime, meaning the last accepted record is the one the profile
	 * holds.
	 */
	@Override
    public boolean isSelected() {
		return ((this.lastRecordTime == 1L) || (
				(this.profile != null) &&
				(this.profile.getCreatedTime() > 1L) &&
				(this.lastRecordTime == this.profile.getCreatedTime())));
	}
	
	/**
	 * States 1 to 5 count, while 0 and 6 do not, and a pending delete overrides the state.
	 */
	public boolean isStatusOnline() {
		return !isDeletePending() &&
				((this.state == 2) ||
					(this.state == 3) ||
					(this.state == 4) ||
					(this.state == 5) ||
					(this.state == 1));
    }
	
	/**
	 * A user counts as connected while online; channels keep their own connected flag.
	 */
	public boolean isConnected() {
		return isStatusOnline();
	}

	// 在线状态且不是待机（standby）
	public boolean isStatusActive() {
		return isStatusOnline() && (this.state != 1);
	}
    
	public boolean isDeletePending() {
		return hasPendingType(2);
	}
	
	@Override
	public boolean isPending() {
		return false;
	}
	
	/**
	 * Empties the deferred list but keeps it, and returns true only when something was removed.
	 */
	public synchronized boolean clearDeferred() {
        boolean result = false;
		if (this.deferredItems != null) {
			if (!this.deferredItems.empty()) {
				this.deferredItems.reset();
                result = true;
            }
		}
		return result;
	}
	
	public boolean isMessagingAllowed() {
		return (this.flags & 16L) != 0L;
	}
	
	@Override
	public boolean isBlockedByUser() {
		return (this.stateFlags & 0x4) == 0;
	}
	
	@Override
	public boolean isMeshAllowed(boolean noErr) {
		// A contact with state 0 and flags 0 (isUnset) passes regardless of bit 8.
		return (isUnset()) || ((this.flags & 8L) != 0L);
	}
	
	@Override
	public boolean isIgnored() {
		return (this.stateFlags & 0x10) == 0;
	}
	
	public Authenticator getMediaState() {
		return this.authenticator;
	}
	
	public boolean isVoiceSupported() {
		return false;
	}
	
	@Override
	public boolean isMeshCapable() {
		return (this.stateFlags & 0x20) == 0;
	}
	
	public boolean isAllowed() {
		return true;
	}
	
	public boolean isSupported() {
		// A level above 0 is enough; at level 0 the platform must not have bit 0x10000 set.
		return (this.level > 0) || ((this.platform & 0x10000) == 0);
	}
	
	public boolean isTextingChangePending() {
		return hasPendingType(6);
	}
	
	public boolean isVoiceChangePending() {
		return hasPendingType(5);
	}
	
	public boolean isImagesChangePending() {
		return hasPendingType(4);
	}
	
	public boolean isRenamePending() {
		return hasPendingType(3);
	}
	
	@Override
	public boolean isVerified() {
		// Same rule as isMeshAllowed, with bit 512 in place of bit 8.
		return (isUnset()) || ((this.flags & 512L) != 0L);
	}
	
	public boolean isUnset() {
		// Both state and flags are zero, as after construction or reset. isMeshAllowed and
		// isVerified then answer true, and getSortOrder returns 2.
		return (this.state == 0) && (this.flags == 0L);
	}
	
	public boolean isSecure() {
		return false;
	}
	
	public boolean canSkip(BooleanHolder changed) {
		return false;
	}
	
	@Override
	public boolean isEditable() {
		// True exactly while some action is outstanding, of any type.
		return this.pendingAction != null;
	}
	
	@Override
	public boolean isDeleted() {
		return false;
	}
	
	@Override
	public long getUpdateTime() {
		return this.flags;
	}
	
	public boolean hasUnread() {
		return true;
	}
	
	public int getLevel() {
		return this.level;
	}
	
	@Override
	public int getType() {
		return this.type;
	}
	
	public abstract String getTypeName();
	
	/**
	 * 0 when the playback queue was never created or was dropped by clearQueues.
	 */
	public int getPlaybackCount() {
		synchronized (this) {
			synchronized (this) {
				return this.playbackQueue != null ? this.playbackQueue.size() : 0;
			}
		}
	}
	
	public int getQueuedCount() {
		synchronized (this) {
			return this.pendingQueue != null ? this.pendingQueue.size() : 0;
		}
	}
	
	/**
	 * Returns the live list, not a copy, so a caller's changes persist until the next setFlags.
	 */
	public List<UserAction> getMessageFlags() {
		return this.messageFlags;
	}
	
	public boolean hasVoiceMessages() {
		return getMessageFlags().contains(UserAction.DIRECT_VOICE_MESSAGE);
	}
	
	/**
	 * True unless both direct message actions are present, and setFlags adds them together only
	 * for bit 4096.
	 */
	public boolean isMessagingRestricted() {
		return !getMessageFlags().contains(UserAction.DIRECT_VOICE_MESSAGE)
				|| !getMessageFlags().contains(UserAction.DIRECT_NON_VOICE_MESSAGE);
	}
	
	public int getSortOrder() {
		return isUnset() ? 2 : this.sortMode;
	}
	
	public List<UserAction> getActions() {
		return Collections.emptyList();
	}
	
	public long getLastUpdate() {
		return 0L;
	}
	
	/**
	 * With no pending action everything is allowed. A pending delete blocks rename and remove, and
	 * a pending add blocks update.
	 */
	public boolean canRename() {
		return (this.pendingAction == null) || (this.pendingAction.allowsRename());
	}
	
	public boolean canRemove() {
		return (this.pendingAction == null) || (this.pendingAction.allowsRemove());
	}
	
	public boolean canUpdate() {
		return (this.pendingAction == null) || (this.pendingAction.allowsUpdate());
	}
	
	@Override
	public long getCreatedTime() {
		return this.createdTime;
	}
	
	@Override
	public long getLastSeenTime() {
		return this.lastSeenTime;
	}
	
	@Override
	public boolean isTemporary() {
		// True when the contact was seen after it was created, or when the later of the two times
		// is within 60000 ms of Clock.getBaseTime. Example: both times 0 and a base time of 30000
		// give 0 + 60000 > 30000, so true.
		return (this.lastSeenTime > this.createdTime) || (Math.max(this.lastSeenTime, this.createdTime) + 60000L > Clock.getBaseTime());
	}
	
	@Override
	public boolean hasProfile(ContactRecord other) {
		// Applies the record in isNew mode, where only a newer record is taken; a null record
		// never applies here.
		return (other != null) && (applyRecord(other, true));
	}

	public boolean hasProfile() {
		return this.profile != null;
	}
	
	public boolean updateRecord(ContactRecord other) {
		// Update mode: an older record is accepted too, and a null record clears lastRecordTime.
		return applyRecord(other, false);
	}
	
	/**
	 * With a profile, a record whose created time is above 1 goes to profile.isSameAs, and its
	 * time is stored (in isNew mode only when newer than lastRecordTime). A record with time 1 or
	 * less, or a null one, resets lastRecordTime and counts as an update if a time of at least 1
	 * was stored. Example: isNew, lastRecordTime 500, record created 400, so nothing changes and
	 * the result is false.
	 */
	private boolean applyRecord(ContactRecord other, boolean isNew) {
		boolean updated = false;
		if (this.profile != null) {
			if (other != null) {
				if ((other.getCreatedTime() > 1L)) {
					if (!isNew || (other.getCreatedTime() > this.lastRecordTime)) {
						// The update result comes from profile.isSameAs, but the record time moves
						// forward whatever that call returns.
						updated = this.profile.isSameAs(other);
                        this.lastRecordTime = other.getCreatedTime();
					}
				} else {
					// A record without a usable time replaces ours and counts as a change only if
					// a real time had been stored.
					if (this.lastRecordTime >= 1L) {
						updated = true;
                    }
					this.lastRecordTime = other.getCreatedTime();
				}
			} else {
				if (this.lastRecordTime >= 1L) {
					updated = true;
                }
				this.lastRecordTime = 0L;
			}
			// On any accepted update the profile's note is set back to the contact's name.
			if (updated) {
				this.profile.setNote(this.name);
            }
		} else {
            // Without a profile only the time is tracked, and a null record counts as time 0.
            // Example: update mode, lastRecordTime 500, record 400, so lastRecordTime becomes 400
            // and the result is true.
            long created = other != null ? other.getCreatedTime() : 0L;
			if ((created != this.lastRecordTime) &&
				((!isNew) || (created > this.lastRecordTime))) {
				this.lastRecordTime = (created);
                updated = true;
			}
		}
		return updated;
	}
	
	/**
	 * Resets the profile's contents and restores its note to the name. lastRecordTime goes to 0 so
	 * any later record is accepted.
	 */
	public void resetProfile() {
		ContactBase profile = this.profile;
		if (profile != null) {
			profile.reset();
			this.profile.setNote(this.name);
		}
		this.lastRecordTime = 0L;
	}
	
	public long getLastRecordTime() {
		return this.lastRecordTime;
	}
	
	public int getRank() {
		return this.rank;
	}
	
	@Override
	public boolean isLoaded() {
		return isHistoryLoaded();
	}
	
	@Override
	public boolean isHistoryLoaded() {
		return false;
	}
	
	public static boolean matchesName(contact.Contact contact, String name) {
		// contact must be null or an instance of this class, because of the cast; null compares a
		// null name.
		String contactName = contact != null ? ((Contact)contact).name : null;
		return (namesEqual(contactName, name));
	}
	
	public static boolean namesEqual(String n1, String n2) {
		return Companion.matches(n1, n2);
	}
	
	/**
	 * Refused while any action is pending. Unlike beginDelete it changes nothing else.
	 */
	public boolean beginAdd() {
		if (this.pendingAction == null) {
			this.pendingAction = PendingAction.createAdd();
			return true;
		}
		return false;
	}
	
	public boolean isAddPending() {
		return hasPendingType(1);
	}
	
	public boolean finishAdd(boolean confirmed) {
		return finishAction(1, confirmed);
	}
	
	/**
	 * Also drops both queues and items through clearQueues, so badges and counters fall at once.
	 * finishDelete(false) does not bring them back, because revert only restores types 3 to 6.
	 */
	public boolean beginDelete() {
		if (this.pendingAction == null) {
			this.pendingAction = PendingAction.createDelete();
			clearQueues();
			return true;
		}
		return false;
	}
	
	public boolean finishDelete(boolean confirmed) {
		return finishAction(2, confirmed);
	}
	
	public boolean beginRename(String name) {
		if (this.pendingAction == null) {
			// createRename applies the new alias at once and keeps the old one for revert.
			this.pendingAction = PendingAction.createRename(this, name);
			return true;
		}
		return false;
	}
	
	public boolean finishRename(boolean confirmed) {
		return finishAction(3, confirmed);
	}
	
	public boolean beginImagesChange(boolean value) {
		// Casts this to ChannelWithSettings, so it must only be called on one. It is refused when
		// the setting already has the requested value, and the voice and texting variants below
		// follow the same rules.
		if ((this.pendingAction == null) && (((ChannelWithSettings)this).allowsImages() != value)) {
			this.pendingAction = PendingAction.createImagesChange((ChannelWithSettings)this, value);
			return true;
		}
		return false;
	}
	
	public boolean finishImagesChange(boolean confirmed) {
		return finishAction(4, confirmed);
	}
	
	public boolean beginVoiceChange(boolean value) {
		// Reads the channel's allowVoice field directly; the cast needs a ChannelWithSettings.
		if ((this.pendingAction == null) && (((ChannelWithSettings)this).allowVoice != value)) {
			this.pendingAction = PendingAction.createVoiceChange((ChannelWithSettings)this, value);
			return true;
		}
		return false;
	}
	
	public boolean finishVoiceChange(boolean confirmed) {
		return finishAction(5, confirmed);
	}
	
	public boolean beginTextingChange(boolean value) {
		// Applied at once through setAllowTextMessages inside createTextingChange; the cast needs
		// a ChannelWithSettings.
		if ((this.pendingAction == null) && (((ChannelWithSettings)this).isAllowTextMessages() != value)) {
			this.pendingAction = PendingAction.createTextingChange((ChannelWithSettings)this, value);
			return true;
		}
		return false;
	}
	
	public boolean finishTextingChange(boolean confirmed) {
		return finishAction(6, confirmed);
	}
	
	// confirmed 为 true 时保留新值，否则恢复操作前保存的值
	protected boolean finishAction(int type, boolean confirmed) {
		// Only an action of the matching type is finished; with a different type it stays pending
		// and the call returns false.
		if ((this.pendingAction != null) && (this.pendingAction.getType() == type)) {
			PendingAction action = this.pendingAction;
			this.pendingAction = null;
			if (confirmed) {
				action.reset();
            } else {
				action.revert(this);
            }
			return true;
		}
		return false;
	}
	
	/**
	 * Inserted through the id comparator, which skips an item already held by that comparator. A
	 * null item is ignored.
	 */
	public synchronized void addItem(MessageItem item) {
		if (item != null) {
			if (this.items == null) {
				this.items = new ButtonList();
			}
			AudioUtils.insertIfAbsent(MessageItem.idComparator(), this.items, item);
		}
	}
	
	public synchronized void removeItemsOfType(int type) {
		if (this.items == null) {
			return;
		}
		// Walks backwards so that removals do not shift indices still to be visited.
		for (int i = this.items.size() - 1; i >= 0; i--) {
			if (((MessageItem) this.items.get(i)).getType() == type) {
				this.items.remove(i);
			}
		}
	}
	
	// The codec mask ("codec") and capabilities ("cr") of the contact's last status update.
	private int codecs;
	private int capabilities;

	public void setCodecs(int codecs) {
		this.codecs = codecs;
	}

	/**
	 * codec is a bit mask and any shared bit counts. For example, codecs 0b0110 and codec 0b0100
	 * give true.
	 */
	public boolean supportsEncoder(int codec) {
		return (this.codecs & codec) != 0;
	}

	public void setCapabilities(int capabilities) {
		this.capabilities = capabilities;
	}

	public int getCapabilities() {
		return this.capabilities;
	}

	/**
	 * True while items holds any message (those waiting to be sent again).
	 */
	public synchronized boolean hasQueuedMessages() {
		return (this.items != null) && !this.items.empty();
	}

	/**
	 * Like addItem, and tells whether the item was new to this contact.
	 */
	public synchronized boolean addPendingMessage(MessageItem item) {
		if (item == null) {
			return false;
		}
		if (this.items == null) {
			this.items = new ButtonList();
		}
		// Returns insertIfAbsent's result, which is also what enqueue reads as a change to its
		// queue.
		return AudioUtils.insertIfAbsent(MessageItem.idComparator(), this.items, item);
	}
	
	public synchronized boolean findItem(MessageItem item) {
		// The lookup assumes items is ordered by the same id comparator that every insert here
		// uses.
		return (this.items != null) && (AudioUtils.findSortedWith(MessageItem.idComparator(), this.items, item) != null);
	}
	
	public synchronized boolean removeHistoryItem(MessageItem item) {
		return (this.items != null) && (AudioUtils.removeSortedMatch(MessageItem.idComparator(), this.items, item) != null);
	}
	
	// 取出与 stateFlags 不匹配的条目；无过滤条件时取出全部
	public ObjectArrayList drainItems() {
		// Read once before locking so the whole drain uses a single mask.
		int stateFlags = this.stateFlags;
		ObjectArrayList removed = null;
		synchronized (this) {
			// With no mask, or while the status is active (states 2 to 5), the whole list is
			// handed over and items becomes null.
			if ((stateFlags == 0) || (this.isStatusActive())) {
				removed = this.items;
				this.items = null;
			} else if (this.items != null) {
				for (int i = this.items.size() - 1; i >= 0; i--) {
                    MessageItem item = (MessageItem) this.items.get(i);
					// Items sharing no bit with the mask are taken. With mask 0x2, an item with
					// flags 0x5 is taken and one with 0x6 stays.
					if ((item.getFlags() & stateFlags) == 0) {
						this.items.remove(i);
						if (removed == null) {
							removed = new ButtonList();
						}
						removed.add(item);
					}
				}
				if (this.items.empty()) {
					items = null;
                }
			}
		}
		// Sorted by time outside the lock once the list is detached; the result is null when
		// nothing was taken.
		if (removed != null) {
			removed.sort(MessageItem.timeComparator());
		}
		return (removed);
	}
	
	/**
	 * Adds the item to the playback queue. When pin is set and the item is not expired, it also
	 * archives the item and adds it to the pending queue. Counters, the signal and a badge change
	 * only after the lock is released, and only for a list that actually gained the item. Returns
	 * whether the playback queue gained it.
	 */
	public boolean enqueue(MessageItem item, BooleanHolder signal, boolean pin) {
		boolean pendingChanged = false;
        boolean queueChanged = false;
		if (item != null) {
			synchronized (this) {
				if (this.playbackQueue == null) {
					this.playbackQueue = new ButtonList();
                }
				// The pinned flag is set even when the item is already queued.
				item.setPinned(pin);
                queueChanged = AudioUtils.insertIfAbsent(MessageItem.idComparator(), this.playbackQueue, item);
				if ((pin) && (!item.isExpired())) {
					item.setArchived(true);
					if (this.pendingQueue == null) {
						this.pendingQueue = new ButtonList();
                    }
					pendingChanged = (AudioUtils.insertIfAbsent(MessageItem.idComparator(), this.pendingQueue, item));
				}
			}
		}
		if (pendingChanged) {
			if (signal != null) {
				signal.setEnabled(true);
            }
			if (this.pendingCounter != null) {
				this.pendingCounter.increment();
            }
		}
		if (queueChanged) {
			// One badge per playback item; resetQueues, clearQueues and removeFromQueues remove
			// one per item to balance it.
			addBadge(new ContactBadge(1, null));
			if (queueCounter != null) {
				queueCounter.increment();
			}
		}
		return queueChanged;
	}
	
	/**
	 * The counters are marked after the lock is released; the queue counter and the badges are
	 * counted down by the playback items, as resetQueues does. items is dropped as well.
	 */
	private void clearQueues() {
        boolean hasPending = false;
        boolean hasPlayback = false;
        int removed = 0;
		synchronized (this) {
			hasPlayback = (playbackQueue != null) && (!playbackQueue.empty());
			// The count is taken before the list is dropped, so the badge removals and the counter
			// drop match what enqueue added.
			removed = hasPlayback ? playbackQueue.size() : 0;
			for (int i = 0; i < removed; i++) {
				removeBadge(new ContactBadge(1, null));
			}
			this.playbackQueue = null;
			hasPending = (pendingQueue != null) && (!pendingQueue.empty());
			this.pendingQueue = null;
			this.items = null;
		}
		if (hasPending) {
			if (pendingCounter != null) {
				pendingCounter.markChanged();
			}
        }
		if (hasPlayback) {
			if (queueCounter != null) {
				// Clamped at 0 so the counter never goes negative.
				queueCounter.setCount(Math.max(0, queueCounter.getCount() - removed));
			}
        }
	}
	
	public void setAudioPair(ObservableCounter pendingCounter, ObservableCounter queueCounter) {
		this.pendingCounter = pendingCounter;
		this.queueCounter = queueCounter;
    }
	
	private boolean hasPendingType(int type) {
		return (this.pendingAction == null) ? false : (this.pendingAction.getType() == type);
	}
	
	/**
	 * Empties both queues but keeps the lists, and leaves items alone, unlike clearQueues. Returns
	 * whether the playback queue had anything.
	 */
	public boolean resetQueues(BooleanHolder signal) {
        boolean queueChanged = false;
        boolean pendingChanged = false;
        int removed = 0;
        synchronized (this) {
            if ((this.playbackQueue != null) && (!this.playbackQueue.empty())) {
                removed = this.playbackQueue.size();
                for (int i = 0; i < removed; i++) {
                    removeBadge(new ContactBadge(1, null));
                }
                this.playbackQueue.reset();
                queueChanged = true;
            }
            if ((this.pendingQueue != null) && (!this.pendingQueue.empty())) {
                this.pendingQueue.reset();
                pendingChanged = true;
            }
        }
        // The pending counter uses markChanged rather than decrement, since many items can go at once; the
        // queue counter (the list's unread count, which the lists observe) is counted down by the items at once.
        if (pendingChanged) {
            if (this.pendingCounter != null) {
                this.pendingCounter.markChanged();
            }
            if (signal != null) {
                signal.setEnabled(true);
            }
        }
        if (queueChanged) {
            if (this.queueCounter != null) {
                this.queueCounter.setCount(Math.max(0, this.queueCounter.getCount() - removed));
            }
        }
        return queueChanged;
	}

	/**
	 * item must be non-null, since it is unpinned before locking. signal must be non-null whenever
	 * the item was in the pending queue, because it is set there without a check.
	 */
	public boolean removeFromQueues(MessageItem item, BooleanHolder signal) {
        boolean queueChanged = false;
        boolean pendingChanged = false;
		item.setPinned(false);
        synchronized (this) {
            if ((this.playbackQueue != null) && (!this.playbackQueue.empty())
                && (AudioUtils.removeSortedMatch(MessageItem.idComparator(), this.playbackQueue, item) != null)) {
                queueChanged = true;
            }
            if ((this.pendingQueue != null) && (!this.pendingQueue.empty())
                && (AudioUtils.removeSortedMatch(MessageItem.idComparator(), this.pendingQueue, item) != null)) {
                pendingChanged = true;
            }
        }
		if (pendingChanged) {
			signal.setEnabled(true);
			if (this.pendingCounter != null) {
				this.pendingCounter.decrement();
            }
		}
		if (queueChanged) {
			removeBadge(new ContactBadge(1, null));
			if (queueCounter != null) {
				queueCounter.decrement();
			}
		}
		return queueChanged;
    }
    
	/**
	 * Unpins every pending item before emptying the list; the same items stay in the playback
	 * queue.
	 */
	public boolean clearPendingQueue() {
        boolean result = false;
		synchronized (this) {
			if ((this.pendingQueue != null) && (!this.pendingQueue.empty())) {
				for (int i = 0; i < this.pendingQueue.size(); i++) {
					((MessageItem) this.pendingQueue.get(i)).setPinned(false);
				}
                this.pendingQueue.reset();
                result = true;
            }
		}
		if (result) {
			if (pendingCounter != null) {
				pendingCounter.markChanged();
			}
        }
        return result;
	}
	
	/**
	 * Clears identity, flags, addresses, times, profile and queues. type, visible, stateFlags,
	 * badges and listeners stay as they were. clearQueues runs here, so counters and badges drop
	 * as in beginDelete.
	 */
	public void reset() {
		this.name = null;
		this.alias = null;
		this.state = 0;
		this.platform = 0;
		this.level = 0;
		this.flags = 0L;
		this.extraFlags = 0L;
		this.addresses = null;
		this.defaultAddress = null;
		this.userFlags = 0;
		this.rank = 0;
		this.authenticator = null;
		this.sortIndex = 0;
		this.sortMode = 0;
		clearQueues();
		this.lastSeenTime = 0L;
		this.createdTime = 0L;
		ContactBase profile = this.profile;
		if (profile != null) {
			profile.reset();
		}
		this.lastRecordTime = 0L;
		this.messageFlags.clear();
	}
	
	@Override
	public void setVersion(int version) {
		// Stored as level, which getLevel and isSupported read.
		this.level = version;
	}
	
	public long getFlags() {
		return flags;
	}

	/** Image configuration the server sends: 0 unknown, 1 no images, 2 images allowed. */
	public int getImagesPermission() {
		return imagesPermission;
	}

	public void setImagesPermission(int value) {
		imagesPermission = value;
	}

	/** Largest file the contact accepts ("f"), in bytes; 0 when not sent. */
	public long getFileSize() {
		return maxFileSize;
	}

	public void setFileSize(long value) {
		maxFileSize = value;
	}

	/** Largest download ("df"), in bytes; 0 when not sent. */
	public long getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(long value) {
		downloadSize = value;
	}

	/**
	 * Example: flags 4096|16 give both direct actions in messageFlags and make isMessagingAllowed
	 * true. Flags 16 alone leave messageFlags empty.
	 */
	public void setFlags(long flags) {
		this.flags = flags;
        this.messageFlags.clear();
        if ((this.flags & 4096L) == 4096L) {
            this.messageFlags.add(UserAction.DIRECT_NON_VOICE_MESSAGE);
            this.messageFlags.add(UserAction.DIRECT_VOICE_MESSAGE);
        }
	}
	
	public void setExtraFlags(long flags) {
		this.extraFlags = flags;
	}
	
	public void setUserFlags(int flags) {
		this.userFlags = flags;
	}
	
	/**
	 * Sorts the caller's list in place and keeps it, and stores an empty list as null so
	 * hasAddresses means non-empty. Every change listener is then told, and those whose isVisible
	 * is true afterwards are removed.
	 */
	public void setAddresses(List<ServerAddress> addresses) {
		if ((addresses == null) || (addresses.isEmpty())) {
			this.addresses = null;
		} else {
			Collections.sort(addresses, ServerAddress.getHostComparator());
			this.addresses = addresses;
		}
		synchronized (changeListeners) {
            ArrayList<ContactChangeListener> cleanup = new ArrayList<ContactChangeListener>();
			for (ContactChangeListener l : changeListeners) {
				l.onContactChanged(this);
				if (l.isVisible()) {
					cleanup.add(l);
				}
			}
			// Removals wait until the loop ends, since removing from a HashSet inside its for-each
			// would throw ConcurrentModificationException.
			for (ContactChangeListener l : cleanup) {
				changeListeners.remove(l);
			}
		}
	}

	public void setDefaultAddress(ServerAddress defaultAddress) {
		this.defaultAddress = defaultAddress;
	}

	@Override
	public void setHiddenFlag(boolean hidden) {
		this.hidden = hidden;
	}

	@Override
	public void setSelectedFlag(boolean selected) {
		this.selected = selected;
	}

	public void setName(String name) {
		this.name = name;
		// Cleared so getId rebuilds the id from the new name.
		this.cachedId = null;
	}

    /**
     * Example: type 0 with state 6 stores 0, and type 1 with 6 stores 6. A stored 0 also drops the
     * authenticator, so isTunnelCapable turns false.
     */
    public void setStatus(int state) {
        int validState = 0;
        if (((this.type == 1) || (this.type == 3) || (this.type == 4))
				? ((state >= 0) && (state <= 6))
				: ((this.type != 0) || ((state >= 0) && (state <= 5)))) {
            validState = state;
		}
        this.state = validState;
        if (validState == 0) {
            this.authenticator = null;
        }
    }
	
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		// An empty string is stored as null, so getAlias returns either null or a non-empty value.
		this.alias = ((alias == null) || (alias.length() == 0) ? null : alias);
	}
	
	@Override
	public void setPlatform(int platform) {
		this.platform = platform;
	}
	
	@Override
	public void setOnline(boolean online) {
		// Writes visible, the same flag fromJson clears on contacts it builds.
		this.visible = online;
	}
	
	public void setLastRecordTime(long lastRecordTime) {
		this.lastRecordTime = lastRecordTime;
	}
	
	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setAuthenticator(Authenticator authenticator) {
		this.authenticator = authenticator;
	}

	@Override
	public void setDisabled(boolean flag) {
	}
	
	public void setSortMode(int sortMode) {
		this.sortMode = sortMode;
	}
	
	/**
	 * Removes the first entry equal to value and recomputes the combined badge from what remains.
	 */
	public void removeBadge(ContactBadge value) {
		synchronized (badges) {
			badges.remove(value);
			this.badge = ContactBadge.combine(badges);
		}
	}
	
	@Override
	public ContactBadge getBadge() {
        return this.badge;
    }
	
	@Override
	public void addBadge(ContactBadge value) {
		synchronized (badges) {
			badges.add(value);
			this.badge = ContactBadge.combine(badges);
		}
	}
	
	/**
	 * Drops every badge and the combined value together under the list's lock.
	 */
	public void clearTemporaryState() {
		synchronized (badges) {
			this.badge = ContactBadge.EMPTY;
			badges.clear();
		}
	}
	
	/**
	 * Every listener is called while the set's lock is held. Those whose isVisible is true
	 * afterwards are collected and removed once the iteration ends.
	 */
	public void notifyStatusListeners() {
		synchronized (statusListeners) {
			ArrayList<ContactStatusListener> cleanup = new ArrayList<ContactStatusListener>();
			for (ContactStatusListener listener : statusListeners) {
				listener.onContactUpdated(this);
				if (listener.isVisible()) {
					cleanup.add(listener);
                }
			}
			for (ContactStatusListener listener : cleanup) {
				statusListeners.remove(listener);
			}
		}
	}
	
	@Override
	public void addStatusListener(ContactStatusListener value) {
		synchronized (statusListeners) {
			statusListeners.add(value);
		}
	}
	
	@Override
	public void removeStatusListener(ContactStatusListener value) {
		synchronized (statusListeners) {
			statusListeners.remove(value);
		}
	}

	@Override
	public void addListener(ContactChangeListener value) {
		synchronized (changeListeners) {
			changeListeners.add(value);
		}
	}
	
	@Override
	public void removeListener(ContactChangeListener value) {
		synchronized (changeListeners) {
			changeListeners.remove(value);
		}
	}
	
	@Override
	public void unsubscribe() {
		this.stateFlags |= 0x8;
	}
	
	public boolean isSubscribed() {
		return (this.stateFlags & 0x8) == 0;
	}
	
	@Override
	public boolean isSynced() {
		return (this.stateFlags & 0x1) == 0;
	}
	
	public boolean isHistoryKept() {
		return (this.stateFlags & 0x2) == 0;
	}
	
	@Override
	public void sync() {
		this.stateFlags |= 0x10;
	}
	
	@Override
	public void clearHistory() {
		this.stateFlags |= 0x2;
	}
	
	@Override
	public void clearListeners() {
		this.stateFlags |= 0x1;
	}
	
	@Override
	public void resetBadges() {
        this.stateFlags |= 0x20;
    }
	
	@Override
	public void markAsRead() {
        this.lastSeenTime = Clock.getBaseTime();
    }
    
	@Override
	public void flushPending() {
		this.stateFlags |= 0x4;
	}
	
	@Override
	public void clearStatus() {
		this.createdTime = Clock.getBaseTime();
	}
	
	/**
	 * Status goes to 0, which drops the authenticator. Unless soft, stateFlags is also zeroed and
	 * items dropped under the monitor.
	 */
	public void resetFlags(boolean soft) {
        setStatus(0);
		if (!soft) {
			synchronized (this) {
				this.stateFlags = 0;
				this.items = null;
			}
		}
	}
	
	@Override
	public void refresh() {
		this.stateFlags = 0;
	}

	/**
	 * True while any stateFlags bit is set, which refresh clears.
	 */
	public boolean needsRefresh() {
		return this.stateFlags != 0;
	}
	
	public boolean hasVoice() {
		return this.hasVoice ;
	}
	
	@Override
	public boolean applyMute(boolean value) {
		// Returns true only when the value actually changed.
		if (this.hasVoice != value) {
			this.hasVoice = value;
			return true;
		}
		return false;
	}
	
	public boolean hasUserFlag(int flag) {
		return (flag & this.userFlags) != 0;
	}
	
	/**
	 * Records one change in progress: type 1 add, 2 delete, 3 rename, 4 images, 5 voice, 6
	 * texting. savedValue keeps the prior alias for a rename; for a boolean setting it is non-null
	 * when the old value was true and null when it was false.
	 */
	protected static class PendingAction {
		
		private int type;
		private String savedValue;
		
		public static PendingAction createAdd() {
			PendingAction result = new PendingAction();
			result.type = 1;
			return result;
		}
		
		public static PendingAction createDelete() {
			PendingAction result = new PendingAction();
			result.type = 2;
			return result;
		}
		
		public static PendingAction createRename(Contact contact, String alias) {
			PendingAction result = new PendingAction();
			result.type = 3;
			result.savedValue = contact.alias;
			contact.setAlias(alias);
			return result;
		}
		
		public static PendingAction createImagesChange(ChannelWithSettings channel, boolean value) {
			PendingAction result = new PendingAction();
			result.type = 4;
			// Only whether this is null matters; revert turns it back into the old boolean.
			result.savedValue = channel.allowsImages() ? "" : null;
			channel.setAllowAttachments(value);
			return result;
		}
		
		public static PendingAction createVoiceChange(ChannelWithSettings channel, boolean value) {
			PendingAction result = new PendingAction();
			result.type = 5;
			result.savedValue = channel.allowVoice ? "" : null;
			channel.allowVoice = value;
			return result;
		}
		
		public static PendingAction createTextingChange(ChannelWithSettings channel, boolean value) {
			PendingAction result = new PendingAction();
			result.type = 6;
			result.savedValue = channel.isAllowTextMessages() ? "" : null;
			channel.setAllowTextMessages(value);
			return result;
		}
		
		/**
		 * Called when the change is confirmed, so the new value stays in place.
		 */
		public void reset() {
			this.type = 0;
			this.savedValue = null;
		}
		
		public int getType() {
			return this.type;
		}
		
		/**
		 * Restores the saved value for types 3 to 6, where the setting types act only on a
		 * ChannelWithSettings. Add and delete restore nothing, and the action is cleared either
		 * way.
		 */
		public void revert(Contact c) {
			if (this.type == 3) {
				c.setAlias(this.savedValue);
			} else if (this.type == 4) {
				if ((c instanceof ChannelWithSettings)) {
					((ChannelWithSettings)c).setAllowAttachments(savedValue != null);
                }
			} else if (this.type == 5) {
				if ((c instanceof ChannelWithSettings)) {
					((ChannelWithSettings)c).allowVoice = (savedValue != null);
                }
			} else if ((this.type == 6) &&
					(c instanceof ChannelWithSettings)) {
				((ChannelWithSettings)c).setAllowTextMessages(savedValue != null);
            }
			this.type = 0;
			this.savedValue = null;
		}
		
		/**
		 * Rename and remove are blocked only by a pending delete; allowsUpdate only by a pending
		 * add.
		 */
		public boolean allowsRename() {
			return this.type != 2;
		}
		
		public boolean allowsRemove() {
			return this.type != 2;
		}
		
		public boolean allowsUpdate() {
			return this.type != 1;
		}
	}
	
	public boolean isExpanded() {
		return false;
	}
	
	public boolean hasAddresses() {
		return this.addresses != null;
	}
	
	/**
	 * Creates the deferred list on first use; items go in through the id comparator like the other
	 * lists.
	 */
	public synchronized boolean addDeferred(MessageItem item) {
        if (deferredItems == null) {
            deferredItems = new ButtonList();
        }
		return AudioUtils.insertIfAbsent(MessageItem.idComparator(), deferredItems, item);
	}
		
	public synchronized boolean removeDeferred(MessageItem item) {
        if (this.deferredItems == null) {
            return false;
        }
		return AudioUtils.removeSortedMatch(MessageItem.idComparator(), this.deferredItems, item) != null;
	}

    public synchronized int getDeferredCount(MessageItem item) {
        return this.deferredItems != null ? this.deferredItems.size() : 0;
    }
    
	public synchronized void clearItems() {
		this.items = null;
	}
	
	/**
	 * Counts min down for each loading item of the given type and stops at 0. Returns true when
	 * fewer than min such items exist, and false at once when min is 0 or less. Example: min 2
	 * with one loading item of the type leaves 1, so true.
	 */
	public synchronized boolean hasEnoughOfType(int type, int min) {
		if (this.items != null) {
			for (int i = 0; (i < items.size()) && (min > 0); i++) {
				MessageItem item = (MessageItem) items.get(i);
				if ((type == item.getType()) && (item.isLoading())) {
					min--;
                }
			}
		}
        return min > 0;
	}
	
	/**
	 * The alias is searched first, ignoring case; on a miss the name is searched. signal ends true
	 * exactly when a non-empty alias does not contain the text, whether or not the name matched.
	 * Null text matches everything and sets signal false.
	 */
	public boolean matchesText(String text, BooleanHolder signal) {
        boolean found;
        boolean aliasMatched;
		if (text != null) {
            boolean aliasEmpty = ImageUtils.isEmpty(this.alias);
			if ((!aliasEmpty) && (StringUtils.indexOfIgnoreCase(this.alias, text) > -1)) {
				found = true;
				aliasMatched = true;
            } else {
				found = false;
				aliasMatched = false;
			}
			if ((!found) &&
					(this.name != null)) {
				found = StringUtils.indexOfIgnoreCase(this.name, text) > -1;
				aliasMatched = aliasEmpty;
            }
        } else {
            found = true;
            aliasMatched = true;
        }
        if (signal != null) {
            signal.setEnabled(!aliasMatched);
        }
		return found;
	}

	@Override
	public Snapshot createSnapshot() {
		// The snapshot is a clone, so it carries whatever state the subclass's clone copies.
		return (Snapshot) clone();
	}

	/**
	 * Whether a message may go out to the contact now: while it is online.
	 */
	public boolean isSendable() {
		return isStatusOnline();
	}

	public String getFullName() {
		return fullName;
	}

	public void setProfileTimestamp(long time) {
		profileTime = time;
	}

	/**
	 * Whether the profile held is the one the server last reported.
	 */
	public boolean hasProfileInfo() {
		// A reported time of 0 or less counts as up to date; otherwise the profile's created time
		// must reach it. Example: profileTime 200 with a profile created at 150 gives false.
		return (profileTime <= 0) || ((profile != null) && (profile.getCreatedTime() >= profileTime));
	}

	/**
	 * Copies the identity, flags and addresses, and the queued items, to another contact.
	 */
	protected void copyBaseTo(Contact target) {
		copyTo(target);
	}

	/**
	 * Brings another instance of this contact up to date; returns whether its state changed.
	 */
	public boolean syncTo(Contact target) {
		// Compared before the copy, because the copy overwrites the target's state.
		boolean changed = !isSameState(target);
		copyFieldsTo(target);
		return changed;
	}

	public void copyFlagsTo(Contact contact) {
		// contact must be non-null. Only the three bit sets are copied, so messageFlags is not
		// rebuilt from the new flags.
		contact.flags = flags;
		contact.extraFlags = extraFlags;
		contact.stateFlags = stateFlags;
	}

	/**
	 * Forgets what belonged to the last session; only channels keep any.
	 */
	public void clearSessionState(boolean keep) {
	}

	/**
	 * Only a channel can stall while connecting.
	 */
	public boolean applyStallCheck(BooleanHolder stalledHolder) {
		return false;
	}

	public boolean isChannel() {
		return false;
	}

	/**
	 * A contact that takes texts (ActionClickListener sends them texts, and a user that doesn't a call alert with the
	 * upgrade note): a channel, or a user whose client published the public key that a direct text is sealed with.
	 */
	public boolean takesTexts() {
		return isChannel() || isTunnelCapable();
	}

	public boolean hasMultipleUsers() {
		return false;
	}

	public boolean isUser() {
		return false;
	}

	public boolean isSpecial() {
		return false;
	}

	public boolean isAccepted() {
		return true;
	}

	public boolean isIdle() {
		return true;
	}

	public void setBusy(boolean busy) {
	}

	// What every contact answers through contact.Contact, read from the state kept above.

	public void setBadge(ContactBadge value) {
		// Replaces the combined value without touching the list, so the next addBadge or
		// removeBadge recomputes it from the list and drops this value.
		synchronized (badges) {
			this.badge = (value == null) ? ContactBadge.EMPTY : value;
		}
	}

	public boolean getHasUnread() {
		return hasUnread();
	}

	public boolean isActive() {
		return isStatusActive();
	}

	/**
	 * Messages queued for playback and not yet heard.
	 */
	public int getUnreadCount() {
		return getPlaybackCount();
	}

	public boolean isPlaying() {
		return getPlaybackCount() > 0;
	}

	public boolean isEmpty() {
		return ImageUtils.isEmpty(this.name);
	}

	public void setLastAddress(ServerAddress address) {
		this.defaultAddress = address;
	}

	public boolean isOwner() {
		return false;
	}

	public boolean isPlayable() {
		return isVoiceSupported();
	}

	public boolean isAvailable() {
		return isStatusOnline();
	}

	/**
	 * The flag applyMute sets.
	 */
	public boolean isMuted() {
		return this.hasVoice;
	}

	public boolean isFavorite() {
		return this.favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isPinned() {
		return false;
	}

	public boolean isLocked() {
		return false;
	}

	public boolean isDisabled() {
		return false;
	}

	public boolean isHidden() {
		return this.hidden;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public boolean isTyping() {
		return false;
	}

	public boolean hasAlias(String name) {
		return Companion.matches(this.alias, name);
	}

	public boolean hasAlias() {
		return !ImageUtils.isEmpty(this.alias);
	}

	public void setLocations(List<ServerAddress> locations) {
		setAddresses(locations);
	}

	public boolean isInChannel() {
		return false;
	}

	/** The status a status update (or a recents placeholder) sets; ChannelContact's override acts on the channel's status. */
	public void setSortOrder(int value) {
		setStatus(value);
	}

	public boolean isModeratable() {
		return false;
	}

	public boolean isValid() {
		return !isEmpty() && !isDeleted();
	}

	/**
	 * Message actions that this contact doesn't allow on its messages; none for a plain contact.
	 */
	public List<com.seldezo.client.core.incoming.MessageAction> getBlockedActions() {
		return Collections.emptyList();
	}

	/**
	 * Only a channel lets its images be voted on or rated.
	 */
	public boolean isVotingEnabled() {
		return false;
	}

	public boolean isRatingEnabled() {
		return false;
	}

	public long getTimestamp() {
		return this.lastRecordTime;
	}

	public void setMuted(boolean muted) {
		applyMute(muted);
	}

	/** A user the own account blocked: one of the contact list's blocked names (the blocked-users screen's list). */
	public boolean isBlocked() {
		com.seldezo.client.core.ClientCore client = com.seldezo.platform.AppGlobals.getClient();
		// Without a client the contact is not reported as blocked.
		return client != null && client.getContacts().isMutedName(getName());
	}

	/**
	 * Type 1 is a channel (0 a user, 4 an ad-hoc conversation).
	 */
	public boolean isChannelType() {
		return this.type == 1;
	}

	public boolean matchesName(String name) {
		return hasName(name);
	}

	public boolean matchesUser(User user) {
		return isSameContact(user);
	}

	public boolean matchesChannel(Contact channel) {
		return isSameContact(channel);
	}

	public ContactBase getBase() {
		return this.profile;
	}

	public ContactBase toContactBase() {
		return this.profile;
	}

	public boolean updateProfile(ContactBase profile) {
		// Goes through updateRecord, so in update mode even an older profile is accepted.
		return updateRecord(profile);
	}

	/**
	 * Without a profile picture the image is built locally.
	 */
	public boolean hasDefaultImage() {
		return (this.profile == null) || ImageUtils.isEmpty(this.profile.getAvatarUrl());
	}

	public boolean isNamed(String name) {
		return hasName(name);
	}

	public boolean isAuthorized() {
		return isAccepted();
	}

	public boolean isLocationAllowed(boolean admin) {
		return isMeshAllowed(admin);
	}

	public boolean isLocationEnabled() {
		return false;
	}

	/**
	 * A channel or user name the server would refuse: the same rule as user names.
	 */
	public static boolean isInvalidName(String name) {
		return !com.seldezo.client.core.LoginServerConnector.isValidUsername(name);
	}

	// The newest voice and text messages of the contact's history, and whether the server last
	// answered that its inbox is full.
	private MessageItem lastVoiceMessage;
	private MessageItem lastTextMessage;
	private boolean inboxFull;
	// Set on search results: whether the user is in the account's contacts, and that contact's
	// status details.
	private boolean exists;
	private String details;

	/**
	 * Keeps the item when it is newer than the held one; returns whether it changed.
	 */
	public synchronized boolean updateLastVoiceMessage(MessageItem item) {
		// An equal timestamp still replaces the held item; only a strictly older one is refused.
		if ((item == null) || ((lastVoiceMessage != null) && (lastVoiceMessage.getTimestamp() > item.getTimestamp()))) {
			return false;
		}
		// Offering the item already held returns false.
		boolean changed = lastVoiceMessage != item;
		lastVoiceMessage = item;
		return changed;
	}

	public synchronized boolean updateLastTextMessage(MessageItem item) {
		// Same rule as for the voice slot: only a strictly older item is refused.
		if ((item == null) || ((lastTextMessage != null) && (lastTextMessage.getTimestamp() > item.getTimestamp()))) {
			return false;
		}
		boolean changed = lastTextMessage != item;
		lastTextMessage = item;
		return changed;
	}

	/**
	 * A message settled in the history becomes the contact's last voice or text message.
	 */
	public boolean onMessageAdded(MessageItem item) {
		// Text items go to the text slot and all others to the voice slot.
		return (item != null) && (item.isText() ? updateLastTextMessage(item) : updateLastVoiceMessage(item));
	}

	/**
	 * A channel event that changes the contact shows as its last text-like message.
	 */
	public boolean applyUpdate(MessageItem item) {
		return updateLastTextMessage(item);
	}

	/**
	 * Drops last messages that were archived or deleted since; returns whether any was.
	 */
	public synchronized boolean refreshStatus() {
		boolean changed = false;
		if ((lastVoiceMessage != null) && (lastVoiceMessage.isExpired() || lastVoiceMessage.isDeleted())) {
			lastVoiceMessage = null;
			changed = true;
		}
		if ((lastTextMessage != null) && (lastTextMessage.isExpired() || lastTextMessage.isDeleted())) {
			lastTextMessage = null;
			changed = true;
		}
		return changed;
	}

	public void markInboxFull() {
		this.inboxFull = true;
	}

	/**
	 * A talk was refused because the contact's inbox is full.
	 */
	public void onInboxFull() {
		markInboxFull();
	}

	/**
	 * Traffic with the contact: isTemporary reads it as recent activity.
	 */
	public void updateActivity() {
		this.lastSeenTime = Clock.getBaseTime();
	}

	/**
	 * An incoming message from the contact has started.
	 */
	public void setLoading() {
		updateActivity();
	}

	/**
	 * The contact sent a public key, so its messages can be encrypted and tunnelled.
	 */
	public boolean isTunnelCapable() {
		return this.authenticator != null;
	}

	public int getEncryptionLevel() {
		// 1 while an authenticator is held and 0 otherwise; setStatus(0) drops it.
		return isTunnelCapable() ? 1 : 0;
	}

	/**
	 * A user online (not in standby) is reached directly at its own addresses.
	 */
	public boolean isDirect() {
		// Only type 0 can be direct, and only in states 2 to 5 without a pending delete.
		return (this.type == 0) && isStatusActive();
	}

	/**
	 * Requests to a contact not reached directly wait for the server's reply.
	 */
	public boolean requiresResponse() {
		return !isDirect();
	}

	/**
	 * The connection rating ("cr") the contact last reported, which bounds the encoder profile.
	 */
	public int getEncoderLimit() {
		return this.capabilities;
	}

	/**
	 * Whether the contact may be reached at any of its addresses, not only the server's (priority
	 * 30).
	 */
	public boolean acceptsAllAddresses() {
		return isMeshAllowed(false);
	}

	public boolean isDirectAllowed() {
		return acceptsAllAddresses();
	}

	/**
	 * The alternate location is a direct path too, so it goes with direct delivery.
	 */
	public boolean isAlternateDisabled() {
		return !acceptsAllAddresses();
	}

	public boolean isOfflineOnly() {
		return isAlternateDisabled();
	}

	/**
	 * Reachable at its own addresses; strict asks for a server (priority 30) address.
	 */
	public boolean isReachable(boolean strict) {
		return strict ? (getPreferredAddress() != null) : hasAddresses();
	}

	/**
	 * Only a user reports an alternate location.
	 */
	public ServerAddress getAlternateAddress() {
		return null;
	}

	/**
	 * Mode 0 (a muted contact) gives one alert naming the contact instead of a notification per
	 * message.
	 */
	public int getNotificationMode() {
		return isMuted() ? 0 : 1;
	}

	/**
	 * One of the account's stored contacts, not a stand-in built to show a row.
	 */
	public boolean isSystem() {
		return this.persistent;
	}

	public boolean isResolved() {
		return this.persistent;
	}

	public void setKnown(boolean known) {
		setPersistent(known);
	}

	public boolean isInactive() {
		// True while a delete is pending, or when the name is empty or isDeleted answers true.
		return isDeletePending() || !isValid();
	}

	/**
	 * A contact whose flags mark it as a group may join a dispatch group.
	 */
	public boolean isDynamicGroup() {
		return isGroup();
	}

	public boolean isReadOnly() {
		// Only a ChannelWithSettings can be read-only; every other contact answers false.
		return (this instanceof ChannelWithSettings) && ((ChannelWithSettings) this).isListenOnly();
	}

	public boolean canReceiveTexts() {
		// Channels answer from their own setting; other contacts answer from isAccepted, which is
		// true in this class.
		return (this instanceof ChannelWithSettings) ? ((ChannelWithSettings) this).areTextsAllowed() : isAccepted();
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}

	public String getDetails() {
		return this.details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	/**
	 * The id of the contact's profile picture, kept in the profile's picture field (as the
	 * account's own getPictureId reads it).
	 */
	public void setPictureId(String id) {
		if (this.profile != null) {
			this.profile.setEmail(id);
		}
	}
}
