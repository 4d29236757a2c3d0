package app.session;

import java.util.Comparator;
import java.util.List;

/**
 * binarySearch takes the comparator first and the key second.
 */
public interface ObjectArrayList extends List<Object> {
	@Override
	boolean add(Object object);

	void addAll(ObjectArrayList items);

	void appendAll(ObjectArrayList items);

	int binarySearch(Comparator<Object> comparator, Object obj);

	/**
	 * SortedItemList relies on this for its has*Items checks.
	 */
	boolean empty();

	@Override
	Object get(int index);

	void insertAllAt(ObjectArrayList items, int index);

	void insertAt(Object item, int index);

	void prependAll(ObjectArrayList items);

	@Override
	Object remove(int index);

	void removeAt(int index);

	void reset();

	@Override
	Object set(int index, Object object);

	@Override
	int size();

	@Override
	void sort(Comparator<? super Object> comparator);

	Object[] toObjectArray();

	@Override
	String toString();

	int findIndex(Object object);
}
