/*
 * Contract for an untyped list of objects, with positional and value-based edits, sorting by an
 * ObjectComparator, truncation to a maximum size and array export.
 */
package app.session;

import app.device.ObjectComparator;

public interface ObjectList
{
    void reset();
    void insert(int index, Object value);
    void set(int index, Object value);
    Object get(int index);
    void remove(int index);
    boolean remove(Object value);
    boolean add(Object value);
    @Override
    String toString();
    void sort(ObjectComparator comparer);
    void truncate(int maxSize);
    Object[] toArray();
    boolean contains(Object value);
    int size();
    boolean empty();
}
