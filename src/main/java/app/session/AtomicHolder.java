/*
 * Holds one value under the instance lock, so get, swap and set-only-when-null each run as one
 * indivisible step.
 */
package app.session;

public class AtomicHolder<T> {
	private T value;

	public synchronized T get() {
		return value;
	}

	public synchronized T swap(T newValue) {
		T result = value;
		value = newValue;
		return result;
	}

	public synchronized boolean setIfAbsent(T newValue) {
		if (value == null) {
			value = newValue;
			return true;
		} else {
			return false;
		}
	}
}
