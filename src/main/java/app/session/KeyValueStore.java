/*
 * Declares a minimal map-like store with Object keys and values.
 */
package app.session;

public interface KeyValueStore {
	boolean containsKey(Object key);

	Object get(Object key);

	Object remove(Object key);

	int size();

	Object put(Object key, Object data);

	void clear();
}
