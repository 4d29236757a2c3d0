/*
 * Event of code 7 describing which contacts a status update covers. It either covers everything
 * (hasAllStatuses) or holds a list of contacts sorted by ContactList's id comparator, plus hidden,
 * online, typing and all flags. The list is read and replaced only under lock. merge folds another
 * filter in, taking over its list, and add2 inserts single contacts. The query methods first check
 * hasAllStatuses, then scan the list under the lock.
 */
package com.seldezo.client.core.packet;

import app.events.Event;
import app.chat.item.RecentsManager;
import app.roster.Contact;
import app.roster.ContactList;
import app.roster.User;
import com.seldezo.core.AudioUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatusFilter extends Event {

	public StatusFilter(boolean all, boolean hidden, boolean anything2, boolean anything3, boolean anything4) {
		super(7);
		this.all = all;
		// The second argument sets hasAllStatuses and the third sets hasHidden. The list stays
		// null.
		hasAllStatuses = hidden;
		hasHidden = anything2;
		isOnline = anything3;
		hasTyping = anything4;
	}

	public StatusFilter(boolean all, boolean hidden, boolean anything2, boolean anything3) {
		super(7);
		this.all = all;
		hasAllStatuses = hidden;
		hasHidden = anything2;
		isOnline = anything3;
	}

	public StatusFilter(boolean all, contact.Contact status, boolean anything2, boolean anything3) {
		super(7);
		this.all = all;
		// A null status leaves the list null, so the filter starts out empty rather than covering
		// everything.
		if (status != null) {
			statuses = new ArrayList<contact.Contact>();
			statuses.add(status);
		}
		hasHidden = anything2;
		isOnline = anything3;
	}

	public StatusFilter(boolean all, List<contact.Contact> statusList, boolean anything2, boolean anything3) {
		super(7);
		this.all = all;
		// The caller's list is kept and sorted in place, so the caller sees its list reordered and
		// shares it with this filter.
		if (statusList != null) {
			statuses = statusList;
			Collections.sort(statuses, ContactList.getIdComparator());
		}
		hasHidden = anything2;
		isOnline = anything3;
	}

	/**
	 * Returns true if any entry's type equals one of the three values. Callers pass -1 to fill an
	 * unused slot.
	 */
	private boolean hasType(int type1, int type2, int type3) {
		synchronized (lock) {
            if (statuses == null) {
                return false;
            }
            for (contact.Contact status : statuses) {
                int type = status.getType();
                if (type == type1 || type == type2 || type == type3) {
                    return true;
                }
            }
            return false;
        }
	}

	public void merge(StatusFilter other) {
		// Once this filter covers everything, merging changes nothing, including the hidden flag.
		if (hasAllStatuses) {
			return;
		}

		// Taking on the other filter's all-coverage makes the own list redundant, so it is
		// dropped.
		if (other.hasAllStatuses) {
			hasAllStatuses = true;
			synchronized (lock) {
				statuses = null;
			}
		}
		
		if (other.hasHidden) {
			hasHidden = true;
		}

		if (hasAllStatuses) {
			return;
		}

		List<contact.Contact> contacts = null;
		// Takes the other filter's list and nulls it out there, so the other filter is left empty.
		// The two locks are taken one after the other, never nested.
		synchronized (other.lock) {
			contacts = other.statuses;
			other.statuses = null;
		}
		
		if (contacts == null) {
			return;
		}

		synchronized (lock) {
			if (statuses == null) {
				// With no list of its own, this filter adopts the other one as is. That list was
				// built by the same constructors and add2, so it is already sorted by the same
				// comparator.
				statuses = contacts;
			}
			else {
                for (contact.Contact status : contacts) {
                    AudioUtils.addSortedUnique(ContactList.getIdComparator(), (List) statuses, status);
                }
			}
		}
	}

	public void add2(contact.Contact status) {
		// Adding to a filter that covers everything is a no-op, and no list is created.
		if (hasAllStatuses) {
			return;
		}
		
		synchronized (lock) {
			if (statuses == null) {
				statuses = new ArrayList<contact.Contact>();
			}
			
			AudioUtils.addSortedUnique(ContactList.getIdComparator(), (List) statuses, status);
		}
	}

	public boolean isAll() {
		return hasAllStatuses;
	}

	public boolean isTyping() {
		return hasTyping;
	}

	public boolean contains(contact.Contact contact) {
		if (contact == null) {
			return false;
		}
		
		// A null contact never matches, even when the filter covers everything.
		if (hasAllStatuses) {
			return true;
		}
		
		synchronized (lock) {
			if (statuses == null) {
				return false;
			}
			
			// A contact matches if the sorted lookup with the id comparator finds it. Otherwise
			// the type-4 rule below applies.
			if (AudioUtils.findSorted(ContactList.getIdComparator(), statuses, contact) != null) {
				return true;
			}

			// a contact of type 4 matches when any status of type 0 is present
			if (((Contact)contact).getType() == 4) {
                for (contact.Contact status : statuses) {
                    if (status.getType() == 0) {
                        return true;
                    }
                }
			}
			
			return false;
		}
	}

	public boolean isHidden() {
		return hasHidden;
	}

	public User getSingleStatus() {
		if (hasAllStatuses) {
			return null;
		}
		
		synchronized (lock) {
			// Returns null when everything is covered, when there is no list, or when the list does
			// not have exactly one entry. A single entry is returned only if it is of type 0.
			if (statuses == null || statuses.size() != 1) {
				return null;
			}
			
			contact.Contact status = statuses.get(0);
			return (status.getType() == 0)
				? (User)status
				: null;
		}
	}

	public boolean isOnline() {
		return isOnline;
	}

	public boolean hasOnlineOrTyping() {
		// True when the filter covers everything or any entry has type 1 or 3.
		return hasAllStatuses || hasType(1, 3, -1);
	}

	public boolean matches(RecentsManager recents) {
		if (hasAllStatuses) {
			return true;
		}
		
		// Asks recents about each entry. A missing list never matches.
		synchronized (lock) {
			if (statuses == null) {
				return false;
			}
            for (contact.Contact status : statuses) {
                if (recents.isRecent(status)) {
                    return true;
                }
            }
            return false;
        }
	}

	public boolean hasOnlineStatus() {
		// True when the filter covers everything or any entry has type 0.
		return hasAllStatuses || hasType(0, -1, -1);
	}

	public boolean isAllowed() {
		return all;
	}

	@Override
	public String toString() {
		// Renders "all", "empty", or the entries joined with "; ". Example: entries A and B give
		// "A; B".
		if (hasAllStatuses) {
			return "all";
		}

		synchronized (lock) {
			if (statuses == null) {
				return "empty";
			}
			
			StringBuilder builder = new StringBuilder();
            for (contact.Contact status : statuses) {
                if (builder.length() > 0) {
                    builder.append("; ");
                }
                builder.append(status);
            }
            return builder.toString();
        }
	}

	/**
	 * Guards only the statuses list. The boolean flags are read and written without it.
	 */
	private final Object lock = new Object();
	private boolean hasAllStatuses;
	private boolean hasHidden;
	private boolean isOnline;
	private boolean hasTyping;
	/**
	 * null means no entries. merge also nulls it when the filter comes to cover everything, and
	 * nulls the other filter's list after taking it.
	 */
	private List<contact.Contact> statuses;
	private boolean all;
}
