/*
 * Base of the history entries: it keeps the fields every entry shares (two times, an id, name and
 * text, several booleans, a position, a mode) and answers each HistoryEntry query with a neutral
 * default that a subclass overrides only for what it keeps. Many interface accessors map onto
 * fields under unrelated names, so a setter and the getter that reads it back often differ in
 * name, as the field comments record. Static helpers supply cached comparators by time or id,
 * short code strings for numbered states, sources and modes, and a key built from a contact and a
 * timestamp. The type tests in isInHistory and isContactUpdate depend on each subclass's getType
 * bits.
 */
package app.history;

import app.account.HistoryEntry;
import app.roster.ContactList;
import app.device.ObjectComparator;
import app.device.StringHelpers;
import app.session.JsonUtils;
import app.session.LongValue;
import app.session.StringUtils;
import com.seldezo.platform.ImageUtils;

import contact.ChannelUser;
import contact.Contact;
import contact.ContactStore;

public abstract class MessageItem implements HistoryEntry {

	/**
	 * codeOf maps null to 0 and DISCONNECT to its code 1.
	 */
	public enum ConnectionState {
		DISCONNECT(1);

		private final int code;

		ConnectionState(int code) {
			this.code = code;
		}

		public static int codeOf(ConnectionState state) {
			return state == null ? 0 : state.code;
		}
	}

	/**
	 * Built on first use by the static accessors below and cached.
	 */
	private static ObjectComparator timeComparator = null;
	private static ObjectComparator idComparator = null;

	/**
	 * Orders MessageItems by getTimestamp (the time field) and LongValues by their value, so a
	 * bare time can serve as a search key; nulls and other objects count as 0. Example: an item
	 * with time 5 against LongValue 7 gives -1.
	 */
	public static ObjectComparator timeComparator() {
		ObjectComparator comparator = timeComparator;
		if (comparator == null) {
			comparator = new ObjectComparator() {
				public int compare(final Object x, final Object y) {
					long t1 = 0;
					if (x != null) {
						if (x instanceof MessageItem) {
							t1 = ((MessageItem) x).getTimestamp();
						} else if (x instanceof LongValue) {
							t1 = ((LongValue) x).getValue();
						}
					}
					long t2 = 0;
					if (y != null) {
						if (y instanceof MessageItem) {
							t2 = ((MessageItem) y).getTimestamp();
						} else if (y instanceof LongValue) {
							t2 = ((LongValue) y).getValue();
						}
					}
					return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
				}
			};
			timeComparator = comparator;
		}
		return comparator;
	}

	/**
	 * Leaves itemId null, time 0 and position -1; HistoryItem's one-argument constructor relies on
	 * it.
	 */
	public MessageItem() {
	}

	public MessageItem(long time, boolean finished, String id) {
		this.time = time;
		this.finished = finished;
		// Only an id of exactly 32 characters is kept; null or any other length gets one derived
		// from the time through JsonUtils.toHex and StringUtils.encode.
		if ((id == null) || (id.length() != 32)) {
			this.itemId = StringUtils.encode(JsonUtils.toHex(time));
		} else {
			this.itemId = id;
		}
	}

	/**
	 * Orders by itemId, also accepting a bare String key; null ids and other objects compare as
	 * empty. Unlike hasId, this order is case-sensitive.
	 */
	public static ObjectComparator idComparator() {
		ObjectComparator comparator = idComparator;
		if (comparator == null) {
			comparator = new ObjectComparator() {
				public int compare(final Object x, final Object y) {
					String s1 = "";
					if (x != null) {
						if (x instanceof MessageItem) {
							s1 = ((MessageItem) x).itemId;
						} else if (x instanceof String) {
							s1 = (String) x;
						}
					}
					String s2 = "";
					if (y != null) {
						if (y instanceof MessageItem) {
							s2 = ((MessageItem) y).itemId;
						} else if (y instanceof String) {
							s2 = (String) y;
						}
					}
					return StringHelpers.nullToEmpty(s1).compareTo(StringHelpers.nullToEmpty(s2));
				}
			};
			idComparator = comparator;
		}
		return comparator;
	}

	/**
	 * Joins the name after toLowerCaseNormalized, the contact type and the timestamp with
	 * newlines, then encodes the result; for type 2 at 1000 the text before encoding ends in
	 * "\n2\n1000". A null contact throws NullPointerException.
	 */
	public static String buildKey(Contact contact, long timestamp) {
		return StringUtils.encode(ImageUtils.toLowerCaseNormalized(contact.getName()) + "\n" + contact.getType() + "\n" + timestamp);
	}

	/**
	 * Returned by getRecordTimestamp only; getTimestamp and the time comparator use time instead.
	 */
	protected long timestamp;

	/**
	 * Read by getId and getSubtitle, written by setSubtitle; hasId and isSameItem compare it
	 * ignoring case.
	 */
	protected String itemId;

	/**
	 * Written by setNickname; findContact and matchesContact use it as the contact name.
	 */
	protected String name;

	/**
	 * Written by setText, setLocale and setTextFor(8); read by getText, getUsername and
	 * getTextFor(8).
	 */
	protected String text;

	/**
	 * Reported by isActive and written by setPinned; HistoryPlayer sets it in load and clears it
	 * in reset.
	 */
	protected boolean seen;

	/**
	 * Reported by isOnline and written by setFavorite; HistoryItem sets it true. It also picks the
	 * findContact lookup and the contacts matchesContact accepts.
	 */
	protected boolean remote;

	/**
	 * Reported by isMuted, written by setSelected and the three-argument constructor.
	 */
	protected boolean finished;

	/**
	 * Reported by isHidden and written by setPinned2, not setPinned.
	 */
	protected boolean pinned;

	/**
	 * -1 until set; setSyncTime and setPositionFor(5) write it, getExpiryTime, getSyncTime and
	 * getPositionFor(5) read it.
	 */
	protected long position = -1;

	/**
	 * Written by setMode, read back through getIndex.
	 */
	protected int mode;

	/**
	 * The time items sort by; set by the constructor or setBackoffMillis and read by getTimestamp.
	 */
	protected long time;

	/**
	 * Reported by isExpired.
	 */
	protected boolean archived;

	private long newsId;

	/**
	 * Unknown values get a prefix plus the number, so 5 gives "i5"; sourceToString gives "s3" for
	 * 3 and modeToString "l2" for 2.
	 */
	public static String stateToString(int value) {
		switch (value) {
		case 0:
			return "st";
		case 1:
			return "tr";
		case 2:
			return "rc";
		default:
			return "i" + value;
		}
	}

	public static String sourceToString(int value) {
		switch (value) {
		case 0:
			return "srv";
		case 1:
			return "sid";
		case 6:
			return "rsh";
		case 7:
			return "emg";
		default:
			return "s" + value;
		}
	}

	public static String formatD(int value) {
		return "d" + value;
	}

	public static String modeToString(int value) {
		switch (value) {
		case 0:
			return "sts";
		case 1:
			return "tts";
		default:
			return "l" + value;
		}
	}

	/**
	 * null is treated as empty and case is ignored, so "ABC" matches "abc".
	 */
	public static boolean equalsNormalized(String s1, String s2) {
		return StringHelpers.nullToEmpty(s1).equalsIgnoreCase(StringHelpers.nullToEmpty(s2));
	}

	@Override
	public boolean isActive() {
		return seen;
	}

	public boolean isConnected() {
		return false;
	}

	@Override
	public boolean isSignedIn() {
		return false;
	}

	@Override
	public int getLevel() {
		return 0;
	}

	@Override
	public String getAvatarUrl() {
		return null;
	}

	@Override
	public String getPhone() {
		return null;
	}

	@Override
	public int getIndex() {
		return mode;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public long getStartTime() {
		return 0;
	}

	@Override
	public int getFlags() {
		return 0;
	}

	@Override
	public String getGroupName() {
		return null;
	}

	@Override
	public int getRole() {
		return 0;
	}

	@Override
	public long getLastUpdateTime() {
		return 0;
	}

	public int getRank() {
		return 0;
	}

	@Override
	public String getServerAddress() {
		return null;
	}

	@Override
	public boolean isVerified() {
		return false;
	}

	public String getDisplayName() {
		return name;
	}

	public String getName() {
		return this.name;
	}

	public String getUsername() {
		return text;
	}

	public String getText() {
		return text;
	}

	public void setText(String value) {
		text = value;
	}

	/**
	 * Writes the item's in-memory data (voice, images) to the history files when the item is
	 * stored; false when a write failed. An item without such data has nothing to write.
	 */
	public boolean canPlay(RingBufferFile file, ImageDiskCache cache) {
		return true;
	}

	/**
	 * Whether the message may be rated: only voice and image messages that others sent (direction flag true).
	 */
	public boolean canRate() {
		return (this instanceof AbstractItem || this instanceof ImageMessage || this instanceof AudioMessage)
				&& isOutgoing();
	}

	/**
	 * The part of a channel the message went to (such as "admin" or "mute"); null when it went to
	 * the whole channel or the item keeps none.
	 */
	public String getSubchannel() {
		return null;
	}

	public void setSubchannel(String value) {
	}

	/** The id of the news feed entry the item shows, 0 for other items. */
	public long getNewsId() {
		return newsId;
	}

	public void setNewsId(long value) {
		newsId = value;
	}

	public String getLabel() {
		return null;
	}

	/**
	 * getFile returns null here; HistoryItem overrides both and returns its sender from each.
	 */
	@Override
	public ChannelUser getPresence() {
		return getFile();
	}

	@Override
	public boolean isExpired() {
		return archived;
	}

	@Override
	public boolean isOnline() {
		return remote;
	}

	@Override
	public boolean isHidden() {
		return pinned;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public String getNote() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public boolean isMuted() {
		return finished;
	}

	@Override
	public int getAttemptCount() {
		return 0;
	}

	@Override
	public Contact findContact(ContactStore contacts) {
		// The store must be a ContactList or the casts throw ClassCastException.
		if (contacts == null) {
			return null;
		}
		// Remote items go through findContactByName and all others through removeContact, both
		// keyed by name.
		if (remote) {
			return ((ContactList) contacts).findContactByName(name);
		} else {
			return ((ContactList) contacts).removeContact(name);
		}
	}

	public boolean matchesContact(Contact contact) {
		// A null contact matches any item; otherwise the contact's group flag must equal remote
		// before names are compared.
		if (contact == null) {
			return true;
		}
		if (contact.isGroup() == remote) {
			return Contact.Companion.matches(contact.getName(), name);
		}
		return false;
	}

	@Override
	public int getUnreadCount() {
		return 0;
	}

	@Override
	public long getLastSeenTime() {
		return 0;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public int getErrorCode() {
		return 0;
	}

	@Override
	public boolean isPending() {
		return true;
	}

	public boolean isLoading() {
		return false;
	}

	public String getServerName() {
		return null;
	}

	public String getEmail() {
		return null;
	}

	/**
	 * The id, which setSubtitle writes.
	 */
	public String getSubtitle() {
		return itemId;
	}

	/**
	 * The field setSyncTime writes.
	 */
	public long getSyncTime() {
		return position;
	}

	public int getColor() {
		return 0;
	}

	public int getSortMode() {
		return 0;
	}

	public boolean isEnabledForCalls() {
		return false;
	}

	public boolean isContactBlocked(Contact contact) {
		return false;
	}

	public boolean matchesId(String id) {
		return hasId(id);
	}

	/** The contact of the item in the list; see findContact. */
	public Contact getContact(ContactList contacts) {
		return findContact(contacts);
	}

	/** The text a notification of the item shows (text 8, the message's text). */
	public String getNotificationInfo() {
		return getTextFor(8);
	}

	/**
	 * Whether the item is settled in the history: anything received or local, and a sent message
	 * (voice, text, image, alert, location) once it left the send queue (status other than 0,
	 * which enqueueRetries sets for a retry).
	 */
	public boolean isInHistory() {
		// Example: HistoryItem's type 256 shares no bit with the mask 651, so it counts as in
		// history whatever its direction or status.
		return isOutgoing() || getStatus() != 0 || (getType() & (1 | 2 | 8 | 128 | 512)) == 0;
	}

	/** Whether the item is a channel event that changes the contact (blocks, roles, trust, mutes, kicks, names). */
	public boolean isContactUpdate() {
		// The mask is 3188; type 256 shares no bit with it, so a HistoryItem is never a contact
		// update.
		return (getType() & (4 | 16 | 32 | 64 | 1024 | 2048)) != 0;
	}

	/** Whether the item is a mere acknowledgment of another one; no stored item type is. */
	public boolean isAck() {
		return false;
	}

	/** Whether the item is a text-like message rather than voice (type 1). */
	public boolean isText() {
		return getType() != 1;
	}

	/** Whether others sent the item: the direction flag (isOutgoing/isReady) is true for a received item. */
	public boolean isIncoming() {
		return isOutgoing();
	}

	/** The voice length in whole seconds (rounded), or an event's duration; 0 for items without one. */
	public int getDurationSeconds() {
		return 0;
	}

	/** Whether voice data is still arriving for the item (it is being received or recorded). */
	public boolean isReceiving() {
		return false;
	}

	/** The length in bytes of the item's stored data (its ring-buffer span). */
	public long getLength() {
		return getSpan();
	}

	/** The location's accuracy in meters; items without a location read 0. */
	public double getAccuracy() {
		return 0;
	}

	/** The account's own vote on the message: 1 up, -1 down, 0 none. Items that keep no votes read 0. */
	public int getVote() {
		return 0;
	}

	public int getUpVotes() {
		return 0;
	}

	public int getDownVotes() {
		return 0;
	}

	/** The message's score: up votes less down votes. */
	public int getRating() {
		return getUpVotes() - getDownVotes();
	}

	/**
	 * The direction flag each item type reports through isReady.
	 */
	public boolean isOutgoing() {
		return isReady();
	}

	@Override
	public long getTimestamp() {
		return time;
	}

	public long getRecordTimestamp() {
		return timestamp;
	}

	@Override
	public long getExpiryTime() {
		return position;
	}

	@Override
	public String getId() {
		return itemId;
	}

	public boolean hasId(String id) {
		return equalsNormalized(id, itemId);
	}

	@Override
	public void setMode(int value) {
		mode = value;
	}

	/**
	 * setRatio and getRatio do nothing here and read 0.0, so an item type without numbered values
	 * keeps none.
	 */
	public void setValueFor(int aspect, double value) {
		setRatio(aspect, value);
	}

	/** Item types with numbered double values (a location's latitude 0, longitude 1, accuracy 2) keep them here. */
	public void setRatio(int aspect, double value) {
	}

	@Override
	public void setSubtitle(String value) {
		itemId = value;
	}

	public void setDraft(String value) {
	}

	public void setLabel(String value) {
	}

	@Override
	public void setAvatarUrl(String value) {
	}

	public void setCount(int value) {
	}

	@Override
	public void setEmail(String value) {
	}

	public void setTitle(String value) {
	}

	@Override
	public void setFavorite(boolean value) {
		remote = value;
	}

	@Override
	public void setPinned(boolean value) {
		seen = value;
	}

	@Override
	public void setPriority(int value) {
	}

	@Override
	public void setBackoffMillis(long value) {
		time = value;
	}

	public void setPinned2(boolean value) {
		pinned = value;
	}

	public void setArchived(boolean value) {
		archived = value;
	}

	public void setIndex(int value) {
	}

	@Override
	public void setSelected(boolean value) {
		finished = value;
	}

	public void setSortMode(int value) {
	}

	@Override
	public void setNickname(String value) {
		name = value;
	}

	@Override
	public void setSyncTime(long value) {
		position = value;
	}

	@Override
	public void setLocale(String value) {
		text = value;
	}

	@Override
	public int getPosition() {
		return 0;
	}

	@Override
	public void reset() {
	}

	public void setFlagFor(int aspect, int value) {
	}

	public String getAccountName() {
		return null;
	}

	public void setColor(int value) {
	}

	public void setWidth(int value) {
	}

	/**
	 * isTextKind answers only aspect 8 and isAudio only 5, while isVoice is false unless
	 * overridden, as HistoryItem does for 3.
	 */
	public boolean isTextKind(int aspect) {
		return aspect == 8;
	}

	/**
	 * True for the same object or an id match that ignores case; a null other is never the same.
	 */
	public boolean isSameItem(MessageItem other) {
		if (other == this) {
			return true;
		}
		if (other != null) {
			return equalsNormalized(getId(), other.getId());
		}
		return false;
	}

	@Override
	public int getPriority() {
		return 0;
	}

	public int getVersion() {
		return 0;
	}

	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean isDeleted() {
		return false;
	}

	@Override
	public boolean isOlderThan(long value) {
		return false;
	}

	public boolean isFlagged() {
		return false;
	}

	public boolean isMarked() {
		return false;
	}

	public boolean matchesFilter(Object filter, Object scope) {
		return true;
	}

	public void setHeight(int value) {
	}

	public boolean isAudio(int aspect) {
		return (aspect == 5);
	}

	public void setTextFor(int field, String value) {
		if (field == 8) {
			text = value;
		}
	}

	/**
	 * Only field 8 has text, read through getUsername; any other field yields an empty string
	 * rather than null.
	 */
	public String getTextFor(int field) {
		if (field == 8) {
			return getUsername();
		}
		return "";
	}

	public void setLevel(int value) {
	}

	public void setSize(int value) {
	}

	public void setCode(int value) {
	}

	public void setRatio(double value) {
	}

	public void setScale(double value) {
	}

	public void setWeight(double value) {
	}

	public double getValueFor(int aspect) {
		return getRatio(aspect);
	}

	@Override
	public void setAutoSignIn(boolean value) {
	}

	@Override
	public boolean isRangeLoaded(int position, int size) {
		return false;
	}

	public boolean isVoice(int aspect) {
		return false;
	}

	public boolean hasKind(int kind) {
		return false;
	}

	@Override
	public void setDeadline(long value) {
	}

	public void setAccountName(String value) {
	}

	public void setServerUrl(String value) {
	}

	public app.roster.ChannelUser getFile() {
		return null;
	}

	public void setSource(app.roster.ChannelUser user) {
	}

	/**
	 * Every numbered flag reads 0 here; HistoryItem keeps field 3 as its played flag.
	 */
	public int getFlag(int field) {
		return 0;
	}

	public MessageItem asMessageItem() {
		return this;
	}

	/**
	 * Field 5 is stored in the same field as the sync and expiry time; other fields are ignored on
	 * write and read 0.
	 */
	public void setPositionFor(int field, long value) {
		if (field == 5) {
			position = value;
		}
	}

	public long getPositionFor(int field) {
		if (field == 5) {
			return position;
		}
		return 0;
	}

	public void setTimeFor(int aspect, long value) {
	}

	// Members the item types override; an item type that keeps no such value reads the default.
	public boolean canRetryAfterFailure() { return false; }
	public boolean canRetryUpload() { return false; }
	public void clearRange() { }
	public boolean expireOld(long value) { return false; }
	public String getAuthor() { return null; }
	public String getCaption() { return null; }
	public int getCategory() { return 0; }
	public long getCreationTime() { return 0; }
	public String getCurrentChannelId() { return null; }
	public long getDeadline() { return 0; }
	public int getDisplayFlags() { return 0; }
	public String getDraft() { return null; }
	public int getExtra() { return 0; }
	public int getFlagValue() { return 0; }
	public int getHeight() { return 0; }
	public int getImageCount() { return 0; }
	public String getKey() { return null; }
	public String getKeyword() { return null; }
	public int getKind() { return 0; }
	public int getKindCode() { return 0; }
	public long getLastSeen() { return 0; }
	public int getMaxSize() { return 0; }
	public String getMimeType() { return null; }
	public int getMode2() { return 0; }
	public int getOffset() { return 0; }
	public int getOwnerStatus() { return 0; }
	public String getPrefix() { return null; }
	public double getRatio(int value) { return 0.0; }
	public long getRemoteId() { return 0; }
	public String getRemotePath() { return null; }
	public int getRetries() { return 0; }
	public int getRetryCount() { return 0; }
	public String getSender() { return null; }
	public long getSequence() { return 0; }
	public int getSpan() { return 0; }
	public int getState() { return 0; }
	public String getSummary() { return null; }
	public long getTime() { return 0; }
	public long getTime2() { return 0; }
	public long getTimestamp2() { return 0; }
	public String getUrl() { return null; }
	public int getWidth() { return 0; }
	public boolean isBusy() { return false; }
	public boolean isComplete() { return false; }
	public boolean isExternal() { return false; }
	public boolean isIdle() { return false; }
	public boolean isPresentable() { return false; }
	public boolean isRecent() { return false; }
	public boolean isRetryable() { return false; }
	public boolean isSelectable() { return false; }
	public boolean isSendable() { return false; }
	public boolean isSending() { return false; }
	public boolean isUploadPending() { return false; }
	public boolean isValid() { return false; }
	public boolean needsAttention() { return false; }
	public boolean overlaps(int offset, int count) { return false; }
	public void setAuthor(String value) { }
	public void setCaption(String value) { }
	public void setDisplayName(String value) { }
	public void setDuration(double value) { }
	public void setEndTime(double value) { }
	public void setImageCount(int value) { }
	public void setKey(String value) { }
	public void setKeyword(String value) { }
	public void setKind(int value) { }
	public void setMode2(int value) { }
	public void setName(String value) { }
	public void setOffset(int value) { }
	public void setOwnerStatus(int value) { }
	public void setPrefix(String value) { }
	public void setRank(int value) { }
	public void setRetryCount(int value) { }
	public void setRole(int value) { }
	public void setSender(String value) { }
	public void setStartTime(double value) { }
	public void setState(int value) { }
	public void setStatus(int value) { }
	public void setUrl(String value) { }
}
