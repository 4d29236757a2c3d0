package com.seldezo.client.core.packet;

import app.events.Event;
import app.history.MessageItem;

public class ContactGroups extends Event {

	public ContactGroups(Object[] ok, Object[] no, Object[] fav) {
		super(43);
		this.allowed = ok;
		this.blocked = no;
		this.favorites = fav;
	}

	/**
	 * Matches by identity (==), not equals, so only the exact instances stored in the arrays
	 * count. Each flag enables its own array, and null arrays are skipped.
	 */
	public boolean containsContact(MessageItem contact, boolean ok, boolean no, boolean fav) {
		if (contact == null) {
			return false;
		}

		if (ok && allowed != null) {
            for (Object obj : allowed) {
                if (obj == contact) {
                    return true;
                }
            }
		}

		if (no && blocked != null) {
            for (Object obj : blocked) {
                if (obj == contact) {
                    return true;
                }
            }
		}

		if (fav && favorites != null) {
            for (Object obj : favorites) {
                if (obj == contact) {
                    return true;
                }
            }
		}

		return false;
	}

	public final Object[] allowed;
	public final Object[] blocked;
	public final Object[] favorites;
}
