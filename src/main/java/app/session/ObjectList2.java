package app.session;

import java.util.Comparator;
import java.util.List;

/**
 * binarySearch takes the comparator first and the key second.
 */
public interface ObjectList2 extends List<Object> {
	@Override
	boolean add(Object object);

	void addAll(ObjectList2 items);

	void appendAll(ObjectList2 items);

	int binarySearch(Comparator<Object> comparator, Object obj);

	/**
	 * SortedItemList relies on this for its has*Items checks.
	 */
	boolean empty();

	@Override
	Object get(int index);

	void insertAllAt(ObjectList2 items, int index);

	void insertAt(Object item, int index);

	void prependAll(ObjectList2 items);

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
