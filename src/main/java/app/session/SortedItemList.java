/*
 * ButtonList subclass with a version number and two lazily created side lists. renumber acts only
 * when version equals Long.MAX_VALUE. It then sorts by timestamp, replaces each timestamp with its
 * index, sorts by name, and sets version to size plus one. reset clears the items, zeroes version
 * and drops both side lists.
 */
package app.session;

import com.seldezo.platform.ButtonList;

public class SortedItemList extends ButtonList {
	private ObjectArrayList primaryItems;
	private ObjectArrayList secondaryItems;

	private long version;

	/**
	 * Every element must be a SortableItem, or the cast throws. Example: timestamps 40, 7 and 90
	 * become 1, 0 and 2, and version becomes 4.
	 */
	protected static void renumber(SortedItemList items) {
		if (items.version != Long.MAX_VALUE) {
			return;
		}

		items.sort(SortableItem.getAscendingComparator());
		for (int i = 0; i < items.size(); ++i) {
			((SortableItem) items.get(i)).setTimestamp(i);
		}

		items.sort(SortableItem.getNameComparator());
		items.version = items.size() + 1;
	}

	public void touch() {
	}

	public long getVersion() {
		return version;
	}

	public ObjectArrayList getPrimaryItems() {
		ObjectArrayList result = primaryItems;
		if (result == null) {
			primaryItems = result = new ButtonList();
		}
		return result;
	}

	public ObjectArrayList getSecondaryItems() {
		ObjectArrayList result = secondaryItems;
		if (result == null) {
			secondaryItems = result = new ButtonList();
		}
		return result;
	}

	public boolean hasPrimaryItems() {
		// Checks without creating the list, unlike getPrimaryItems.
		return ((primaryItems != null) && !primaryItems.empty());
	}

	public boolean hasSecondaryItems() {
		return ((secondaryItems != null) && !secondaryItems.empty());
	}

	public void setVersion(long value) {
		this.version = value;
	}

	@Override
	public void reset() {
		clear();
		version = 0l;
		primaryItems = null;
		secondaryItems = null;
	}
}
