/*
 * Mutable int box with a lazily built comparator that orders Counter instances by value, treating
 * null or non-Counter arguments as zero. equals also accepts an Integer with the same value, and
 * hashCode is the value itself.
 */
package app.session;

import app.device.ObjectComparator;

public class Counter {
	protected int value;

	/**
	 * Built on first call without locking, so racing threads may each create an instance; later
	 * calls return whichever was stored.
	 */
	public static ObjectComparator getComparator() {
		if (comparator == null) {
			comparator = new ObjectComparator() {
				@Override
				public int compare(Object object1, Object object2) {
					int value1 = 0;
					int value2 = 0;

					if (object1 != null) {
						if (object1 instanceof Counter) {
							value1 = ((Counter) object1).value;
						}
					}

					if (object2 != null) {
						if (object2 instanceof Counter) {
							value2 = ((Counter) object2).value;
						}
					}

					// Example: null against Counter(3) passes 0 and 3 on.
					return compare(value1, value2);
				}
			};
		}

		return comparator;
	}

	public Counter() {
		value = 0;
	}

	public Counter(int value) {
		this.value = value;
	}

	public void decrement() {
		--value;
	}

	public int getValue() {
		return value;
	}

	public void increment() {
		value += 1;
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj instanceof Counter) {
			// Equality with an Integer is one-sided, because Integer.equals never accepts a
			// Counter; mixing both types as keys in one collection can give order-dependent
			// results.
			return (value == ((Counter) obj).value);
		} else if (obj instanceof Integer) {
			return (value == (((Integer) obj).intValue()));
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}

	private static ObjectComparator comparator;
}
