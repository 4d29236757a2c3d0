/*
 * Holds one address-book contact with its name, id, address and number lists and a list of named,
 * timestamped entries, plus static helpers that load contacts, match them through
 * FindUsernameRequest and split them into name, address and number lists. The entries list is kept
 * in one of two orders, by name for inserts and removals or newest first for getFirstEntryName,
 * with sortPending recording which and sortEntries switching back. Entry changes run under the
 * contact's own lock, and mergeFrom takes the source contact's lock first.
 */
package app.ptt.addressbook;

import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.FindUsernameRequest;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.ObjectHashtable;
import com.seldezo.platform.addressbook.ContactsAddressBook;
import com.seldezo.ui.Clickify;

import app.device.ObjectComparator;
import app.session.ObjectArrayList;
import app.session.StringUtils;

import com.seldezo.core.AudioUtils;

import java.text.Collator;
import java.util.Hashtable;

public class Contact implements NamedItem {
	/**
	 * Set only by the constructors and read by the name comparator and toString; getKey does not
	 * return it but the first address.
	 */
	private final String key;
	private String name;
	private long id;
	private ObjectArrayList addresses;
	private ObjectArrayList numbers;
	private ObjectArrayList entries;
	/**
	 * True while entries is in newest-first order after getFirstEntryName; false when it is in
	 * name order, the order the name-comparator insert and remove helpers are given.
	 */
	private boolean sortPending;
	private boolean isHidden;
	private boolean isFlagged;
	
	public Contact() {
		super();
		this.key = "";
	}
	
	public Contact(String key, String name, String address, String number, long id) {
		super();
		this.key = key;
		this.name = name;
		this.id = id;
		addNumber(number);
		addAddress(address);
	}
	
	/**
	 * Built lazily; two threads may each build one on first use and whichever write lands last is
	 * kept, both comparing the same way.
	 */
	private static volatile ObjectComparator sortComparator = null;
	private static volatile ObjectComparator nameComparator = null;
	
	/**
	 * Compares Contacts by their key field and Strings as given, after ImageUtils.toUpperChars;
	 * nulls and other types count as the empty string, so they sort before any non-empty value.
	 */
	public static ObjectComparator getNameComparator() {
		ObjectComparator c = nameComparator;
		if (c == null) {
			c = new ObjectComparator() {
				@Override
				public int compare(Object a, Object b) {
					String as = null;
					if (a != null) {
						if (a instanceof Contact) {
							as = ((Contact)a).key;
						}
						else if (a instanceof String) {
							as = (String)a;
						}
					}
					String bs = null;
					if (b != null) {
						if (b instanceof Contact) {
							bs = ((Contact)b).key;
						}
						else if (b instanceof String) {
							bs = (String)b;
						}
					}
					
					as = ImageUtils.toUpperChars(as);
					if (as == null) {
						as = "";
					}
					bs = ImageUtils.toUpperChars(bs);
					if (bs == null) {
						bs = "";
					}
					return as.compareTo(bs);
				}
			};
			nameComparator = c;
		}
		return c;
	}
	
	/**
	 * Orders contacts for display in three tiers: contacts whose display name equals their first
	 * address go last, names not starting with a letter come before other names, and a Collator on
	 * upper-cased text settles the rest. Example: contacts shown as "7up", "bob" and "ann@host"
	 * (the last being its own address) sort as "7up", "bob", "ann@host".
	 */
	public static ObjectComparator getSortComparator() {
		ObjectComparator c = sortComparator;
		if (c == null) {
			c = new ObjectComparator() {
				@Override
				public int compare(Object a, Object b) {
					String s1 = null;
					boolean x1 = false;
					if (a != null) {
						if (a instanceof Contact) {
							Contact ca = (Contact)a;
							s1 = ca.getDisplayName();
							x1 = ImageUtils.emptyToNull(s1).equals(ca.getKey());
						}
						else if (a instanceof String) {
							s1 = (String)a;
						}
					}
					String s2 = null;
					boolean x2 = false;
					if (b != null) {
						if (b instanceof Contact) {
							Contact cb = (Contact)b;
							s2 = cb.getDisplayName();
							x2 = ImageUtils.emptyToNull(s2).equals(cb.getKey());
						}
						else if (b instanceof String) {
							s2 = (String)b;
						}
					}

					if (s1 == null) {
						s1 = "";
					}
					if (s2 == null) {
						s2 = "";
					}

					// Contacts shown by their address go last
					if (x1 && !x2) {
						return 1;
					}
					if (!x1 && x2) {
						return -1;
					}
					// Names that don't start with a letter go first
					boolean n1 = !x1 && !s1.isEmpty() && !Character.isLetter(s1.charAt(0));
					boolean n2 = !x2 && !s2.isEmpty() && !Character.isLetter(s2.charAt(0));
					if (n1 && !n2) {
						return -1;
					}
					if (!n1 && n2) {
						return 1;
					}
					// Collator.getInstance uses the default locale, and PRIMARY strength ignores
					// accent and case differences, so "Émile" and "emile" compare equal here.
					Collator cmp = Collator.getInstance();
					cmp.setStrength(Collator.PRIMARY);
					String u1 = ImageUtils.toUpperChars(s1);
					if (u1 == null) {
						u1 = "";
					}
					String u2 = ImageUtils.toUpperChars(s2);
					if (u2 == null) {
						u2 = "";
					}
					return cmp.compare(u1, u2);
				}
			};
			sortComparator = c;
		}
		return c;
	}
	
	
	/**
	 * Returns the first address rather than the key field, or null when there is none; the sort
	 * comparator uses this to spot contacts shown by their address.
	 */
	@Override
	public String getKey() {
		synchronized (this) {
			if ((addresses == null) || addresses.empty()) {
				return null;
			}
			return (String)addresses.get(0);
		}
	}
	
	@Override
	public String getSubtitle() {
		synchronized (this) {
			if ((numbers == null) || numbers.empty()) {
				return null;
			}
			return (String)numbers.get(0);

		}
	}
	
	public void addNumber(String number) {
		if (ImageUtils.isEmpty(number)) {
			return;
		}
		if (numbers == null) {
			numbers = new ButtonList();
		}
		numbers.add(number);
	}
	
	public void addAddress(String address) {
		if (ImageUtils.isEmpty(address)) {
			return;
		}
		if (addresses == null) {
			addresses = new ButtonList();
		}
		addresses.add(address);
	}
	
	/**
	 * Skips empty names. sortEntries runs first because getFirstEntryName may have left the list
	 * newest-first, while insertIfAbsent is handed the name comparator.
	 */
	public void addEntry(String name, long time) {
		if (ImageUtils.isEmpty(name)) {
			return;
		}
		synchronized (this) {
			if (entries == null) {
				entries = new ButtonList();
			}
			sortEntries();
			AudioUtils.insertIfAbsent(Entry.nameComparator(), entries, new Entry(name, time));
		}
	}
	
	/**
	 * Gathers every entry name across the given contacts, locking each contact while reading it,
	 * and returns null instead of an empty list when there are none.
	 */
	public static ObjectArrayList collectEntries(ObjectArrayList contacts) {
		ObjectArrayList result = new ButtonList();
		for (int i = 0; i < contacts.size(); i++) {
			Contact contact = (Contact)contacts.get(i);
			synchronized (contact) {
				if (contact.entries != null) {
					for (int j = 0; j < contact.entries.size(); j++) {
						Entry entry = (Entry)contact.entries.get(j);
						result.add(entry.getName7());
					}
				}
			}
		}
		return result.isEmpty() ? null : result;
	}
	
	/**
	 * Inserts the source's own Entry objects, not copies, into this contact using the name
	 * comparator; the lock order is source first, then this contact.
	 */
	private void mergeFrom(Contact contact) {
		synchronized (contact) {
			if (contact.entries != null) {
				synchronized (this) {
					if (entries == null) {
						entries = new ButtonList();
					}
					sortEntries();
					for (int j = 0; j < contact.entries.size(); j++) {
						AudioUtils.insertIfAbsent(Entry.nameComparator(), entries, contact.entries.get(j));
					}
				}
			}
		}
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public long getId() {
		return id;
	}
	
	/**
	 * Falls back from name to first number, first address and then the newest entry name,
	 * returning null or empty if all are missing; that last step may re-sort entries by time.
	 */
	public String getDisplayName() {
		String result = name;
		if (ImageUtils.isEmpty(result)) {
			result = getSubtitle();
		}
		if (ImageUtils.isEmpty(result)) {
			result = getKey();
		}
		if (ImageUtils.isEmpty(result)) {
			result = getFirstEntryName();
		}
		return result;
	}
	
	public ObjectArrayList getNumbers() {
		return numbers;
	}
	
	/**
	 * Decimal id run through StringUtils.encode; sameIdAs compares these strings rather than the
	 * raw longs.
	 */
	public String getIdString() {
		return StringUtils.encode(Long.toString(id));
	}
	
	/**
	 * Sorts newest first only when the list is still in name order, so repeated calls skip the
	 * sort, and returns the name of the entry with the largest time.
	 */
	public synchronized String getFirstEntryName() {
		if ((entries == null) || entries.empty()) {
			return null;
		}
		if (!sortPending) {
			entries.sort(Entry.timeComparator());
			sortPending = true;
		}
		Entry entry = (Entry)entries.get(0);
		return entry.getName7();
	}
	
	public boolean isHidden() {
		return isHidden;
	}
	
	public boolean isFlagged() {
		return isFlagged;
	}
	
	public synchronized boolean hasEntries() {
		return entries != null;
	}
	
	public boolean sameIdAs(Contact contact) {
		return (contact != null) && getIdString().equals(contact.getIdString());
	}
	
	/**
	 * Looks the name up with the name comparator and sets the list to null once it empties, which
	 * hasEntries then reports as false.
	 */
	public boolean removeEntry(String entryName) {
		boolean removed = false;
		if (!ImageUtils.isEmpty(entryName)) {
			synchronized (this) {
				if (entries != null) {
					sortEntries();
					if (AudioUtils.removeSortedMatch(Entry.nameComparator(), entries, entryName) != null) {
						removed = true;
					}
					if (entries.empty()) {
						entries = null;
					}
					return removed;
				}
			}
		}
		return false;
	}

	public boolean removeEntries(ObjectArrayList entryNames) {
		boolean removed = false;
		if (entryNames != null) {
			synchronized (this) {
				if (entries != null) {
					sortEntries();
					for (int i = 0; i < entryNames.size(); i++) {
						String name = (String)entryNames.get(i);
						if (!ImageUtils.isEmpty(name)) {
							if (AudioUtils.removeSortedMatch(Entry.nameComparator(), entries, name) != null) {
								removed = true;
							}
							// The break is needed: once the list is set to null, the remaining
							// names cannot be looked up.
							if (entries.empty()) {
								entries = null;
								break;
							}
						}
					}
				}
			}
		}
		return removed;
	}
	
	/**
	 * Joins key, name, addresses, numbers and entry names with "; " between groups and '|' within
	 * a group, for example "k; Ann; a@x|b@y; 555".
	 */
	@Override
	public String toString() {
		String result = key;
		if (name != null) {
			result += "; " + name;
		}
		if (addresses != null) {
			result += "; ";
			for (int i = 0; i < addresses.size(); i++) {
				if (i > 0) {
					result += '|';
				}
				result += addresses.get(i);
			}
		}
		if (numbers != null) {
			result += "; ";
			for (int i = 0; i < numbers.size(); i++) {
				if (i > 0) {
					result += '|';
				}
				result += numbers.get(i);
			}
		}
		synchronized (this) {
			if (entries != null) {
				result += "; ";
				for (int i = 0; i < entries.size(); i++) {
					if (i > 0) {
						result += '|';
					}
					result += entries.get(i);
				}
			}
		}
		return result;
	}
	
	/**
	 * Reads the platform address book into items, clears result, and sends all addresses and
	 * numbers in one FindUsernameRequest run on the calling thread. Each returned contact is
	 * matched back by its first address (digits only) or first number (normalized lower case) and
	 * its entries merged into the address-book contact. Result then gets, in sort-comparator
	 * order, a copy of each contact that has entries, carrying key, name, id and entries but no
	 * addresses or numbers; the address-book list itself, with merged entries, is returned.
	 */
	public static ObjectArrayList loadContacts(ClientCore client, ObjectArrayList result, ObjectArrayList implicit) {
		ContactsAddressBook contacts = new ContactsAddressBook();
		ObjectArrayList items = contacts.getEntries();
		// result is cleared even when the address book yields null, in which case null is returned
		// and result stays empty.
		result.reset();
		if (items != null) {
			ObjectArrayList addresses = new ButtonList();
			ObjectArrayList numbers = new ButtonList();
			// map1 maps normalized numbers and map2 digit-only addresses to their contact; when
			// two contacts share a key, the later one wins.
			Hashtable<Object, Object> map1 = new ObjectHashtable();
			Hashtable<Object, Object> map2 = new ObjectHashtable();
			for (int i = 0; i < items.size(); i++) {
				Contact item = (Contact)items.get(i);
				ObjectArrayList itemAddresses = item.addresses;
				ObjectArrayList itemNumbers = item.numbers;
				if (itemAddresses != null) {
					for (int j = 0; j < itemAddresses.size(); j++) {
						String address = (String)itemAddresses.get(j);
						String number = StringUtils.digitsOnly(address);
						addresses.add(address);
						map2.put(number, item);
					}
				}
				if (itemNumbers != null) {
					for (int j = 0; j < itemNumbers.size(); j++) {
						numbers.add(itemNumbers.get(j));
						map1.put(ImageUtils.toLowerCaseNormalized((String)itemNumbers.get(j)), item);
					}
				}
			}
			if (!addresses.isEmpty() || !numbers.isEmpty()) {
				FindUsernameRequest request = new FindUsernameRequest(client, addresses, numbers, true, implicit);
				request.run();
				ObjectArrayList items2 = request.getResults();
				if (items2 != null) {
					for (int i = 0; i < items2.size(); i++) {
						Contact item = (Contact)items2.get(i);
						String address = item.getKey();
						String number = item.getSubtitle();
						if (address != null) {
							Contact item2 = (Contact)map2.get(StringUtils.digitsOnly(address));
							if (item2 != null) {
								item2.mergeFrom(item);
							}
						}
						if (number != null) {
							Contact item2 = (Contact)map1.get(ImageUtils.toLowerCaseNormalized(number));
							if (item2 != null) {
								item2.mergeFrom(item);
							}
						}
					}
				}
			}
			for (int i = 0; i < items.size(); i++) {
				Contact item = (Contact)items.get(i);
				if (item.hasEntries()) {
					// Copies have no addresses or numbers, so their display name falls back from
					// name straight to the newest entry name.
					Contact item2 = new Contact(item.key, item.name, null, null, item.id);
					item2.mergeFrom(item);
					result.add(item2);
				}
			}
			ObjectComparator c = Contact.getSortComparator();
			((ButtonList)result).sort(c);
		}
		return items;
	}

	public void setHidden(boolean value) {
		isHidden = value;
	}
	
	public void setFlagged(boolean value) {
		isFlagged = value;
	}
	
	/**
	 * Puts each contact into at most one list: its newest entry name into names when names is
	 * non-null, else its first address when Clickify.canShareText accepts it, else its first
	 * number if present.
	 */
	public static void splitNames(ObjectArrayList items, ObjectArrayList usernames, ObjectArrayList names, ObjectArrayList addresses, ObjectArrayList numbers) {
		for (int i = 0; i < items.size(); i++) {
			Contact item = (Contact)items.get(i);
			String name = item.getFirstEntryName();
			if (!ImageUtils.isEmpty(name)) {
				if (names != null) {
					names.add(name);
				}
				continue;
			}
			if (Clickify.canShareText(item.getKey(), "") && !ImageUtils.isEmpty(item.getKey())) {
				addresses.add(item.getKey());
				continue;
			}
			if (!ImageUtils.isEmpty(item.getSubtitle())) {
				numbers.add(item.getSubtitle());
			}
		}
	}
		
	/**
	 * For each contact in usernames with no entry name, appends all of its String numbers and
	 * addresses; getFirstEntryName may re-sort that contact's entries by time.
	 */
	public static void collectUnnamed(ObjectArrayList usernames, ObjectArrayList remaining, ObjectArrayList names, ObjectArrayList addresses, ObjectArrayList numbers) {
		for (int i = 0; i < usernames.size(); i++) {
			Contact item = (Contact)usernames.get(i);
			String name = item.getFirstEntryName();
			if (ImageUtils.isEmpty(name)) {
				if (item.numbers != null) {
					for (Object number: item.numbers) {
						if (number instanceof String) {
							numbers.add((String)number);
						}
					}
				}
				if (item.addresses != null) {
					for (Object address: item.addresses) {
						if (address instanceof String) {
							addresses.add((String)address);
						}
					}
				}
			}
		}
	}

	/**
	 * Restores name order only when the list is in time order; each caller holds the contact's
	 * lock and has made sure entries is non-null.
	 */
	private void sortEntries() {
		if (sortPending) {
			entries.sort(Entry.nameComparator());
			sortPending = false;
		}
	}

	private static class Entry {
		private String name;
		private long time;

		Entry(String name, long time) {
			this.name = name;
			this.time = time;
		}
		
		public String getName7() {
			return name;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		// Static members
		private static ObjectComparator timeSorter;
		private static ObjectComparator nameSorter;

		// Newest entries first
		public static ObjectComparator timeComparator() {
			// Newest first: larger times sort earlier, and anything that is not an Entry counts as
			// time 0. Cached in a plain static field.
			ObjectComparator c = timeSorter;
			if (c == null) {
				c = new ObjectComparator() {
					@Override
					public int compare(Object a, Object b) {
						long at = 0;
						if ((a != null) && (a instanceof Entry)) {
							at = ((Entry)a).time;
						}
						long bt = 0;
						if ((b != null) && (b instanceof Entry)) {
							bt = ((Entry)b).time;
						}
						if (at < bt) {
							return 1;
						}
						if (at > bt) {
							return -1;
						}
						return 0;
					}
				};
				timeSorter = c;
			}
			return c;
		}

		/**
		 * Accepts an Entry or a bare String on either side, so removeEntry can pass a plain name
		 * as the search key against stored Entries.
		 */
		public static ObjectComparator nameComparator() {
			ObjectComparator c = nameSorter;
			if (c == null) {
				c = new ObjectComparator() {
					@Override
					public int compare(Object lhs, Object rhs) {
						String lhsName = null;
						if (lhs != null) {
							if (lhs instanceof String) {
								lhsName = (String)lhs;
							}
							else if (lhs instanceof Entry) {
								lhsName = ((Entry)lhs).name;
							}
						}
						String rhsName = null;
						if (rhs != null) {
							if (rhs instanceof String) {
								rhsName = (String)rhs;
							}
							else if (rhs instanceof Entry) {
								rhsName = ((Entry)rhs).name;
							}
						}
						return StringUtils.compareIgnoreCaseNullSafe(lhsName, rhsName);
					}
				};
				nameSorter = c;
			}
			return c;
		}
	}
}
