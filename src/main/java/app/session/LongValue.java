/*
 * Mutable long box that starts at zero by default; SortableItem's timestamp comparators accept it
 * as a bare timestamp.
 */
package app.session;

public class LongValue {
	private long value;

	public LongValue() {
		value = 0l;
	}

	public LongValue(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}
}
