/*
 * Pairs a name with a long timestamp and hands out three lazily created shared comparators:
 * timestamp ascending, timestamp descending, and case-insensitive name. The timestamp comparators
 * also accept LongValue and the name comparator also accepts String, so a bare key can be compared
 * against stored items. A null argument or any other type counts as timestamp zero or the empty
 * name.
 */
package app.session;

import app.device.ObjectComparator;

public class SortableItem {
	private static ObjectComparator ascendingComparator;
	private static ObjectComparator descendingComparator;
	private static ObjectComparator nameComparator;

	private long timestamp;
	protected String name;

	public SortableItem(String name, long timestamp) {
		this.name = name;
		this.timestamp = timestamp;
	}

	/**
	 * Compares with explicit tests instead of subtracting, since subtracting far-apart longs can
	 * overflow; e.g. 5 against 9 gives -1, and 9 against 9 gives 0.
	 */
	static int compareTimestamps(Object item1, Object item2) {
		long ts1 = 0l;
		long ts2 = 0l;

		if (item1 != null) {
			if (item1 instanceof SortableItem) {
				ts1 = ((SortableItem) item1).timestamp;
			} else if (item1 instanceof LongValue) {
				ts1 = ((LongValue) item1).getValue();
			}
		}

		if (item2 != null) {
			if (item2 instanceof SortableItem) {
				ts2 = ((SortableItem) item2).timestamp;
			} else if (item2 instanceof LongValue) {
				ts2 = ((LongValue) item2).getValue();
			}
		}

		return ((ts1 < ts2) ? -1 : ((ts1 == ts2) ? 0 : +1));
	}

	/**
	 * Created on first use without locking; repeat calls return the stored instance.
	 */
	public static ObjectComparator getAscendingComparator() {
		if (ascendingComparator == null) {
			ascendingComparator = new ObjectComparator() {
				@Override
				public int compare(Object item1, Object item2) {
					return compareTimestamps(item1, item2);
				}
			};
		}

		return ascendingComparator;
	}

	public static ObjectComparator getDescendingComparator() {
		if (descendingComparator == null) {
			descendingComparator = new ObjectComparator() {
				@Override
				public int compare(Object item1, Object item2) {
					// Swapping the arguments, rather than negating the result, reverses the order;
					// e.g. timestamps 5 and 9 yield +1.
					return compareTimestamps(item2, item1);
				}
			};
		}

		return descendingComparator;
	}

	public static ObjectComparator getNameComparator() {
		if (nameComparator == null) {
			nameComparator = new ObjectComparator() {
				@Override
				public int compare(Object item1, Object item2) {
					String name1 = null;
					String name2 = null;

					if (item1 != null) {
						if (item1 instanceof SortableItem) {
							name1 = ((SortableItem) item1).name;
						} else if (item1 instanceof String) {
							name1 = (String) item1;
						}
					}

					if (item2 != null) {
						if (item2 instanceof SortableItem) {
							name2 = ((SortableItem) item2).name;
						} else if (item2 instanceof String) {
							name2 = (String) item2;
						}
					}

					// Null or unrecognised names become the empty string, so compareIgnoreCase
					// always receives two strings.
					if (name1 == null) {
						name1 = "";
					}

					if (name2 == null) {
						name2 = "";
					}

					return StringUtils.compareIgnoreCase(name1, name2);
				}
			};
		}

		return nameComparator;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getName() {
		return name;
	}

	public void setTimestamp(long ts) {
		this.timestamp = ts;
	}
}
