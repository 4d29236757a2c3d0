package com.seldezo.client.core.packet;

import app.events.Event;
import app.history.MessageItem;

public class HistoryUpdateEvent extends Event {

	public HistoryUpdateEvent(Object[] removed, Object[] added, Object[] changed) {
		super(43);
		this.removedItems = removed;
		this.addedItems = added;
		this.changedItems = changed;
	}

	/**
	 * Matches by identity (==), not equals, so only the exact instances stored in the arrays
	 * count. Each flag enables its own array, and null arrays are skipped.
	 */
	public boolean containsItem(MessageItem item, boolean inRemoved, boolean inAdded, boolean inChanged) {
		if (item == null) {
			return false;
		}

		if (inRemoved && removedItems != null) {
            for (Object listed : removedItems) {
                if (listed == item) {
                    return true;
                }
            }
		}

		if (inAdded && addedItems != null) {
            for (Object listed : addedItems) {
                if (listed == item) {
                    return true;
                }
            }
		}

		if (inChanged && changedItems != null) {
            for (Object listed : changedItems) {
                if (listed == item) {
                    return true;
                }
            }
		}

		return false;
	}

	public final Object[] removedItems;
	public final Object[] addedItems;
	public final Object[] changedItems;
}
