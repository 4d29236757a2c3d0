/*
 * Backs the app.session.ObjectList interface with an ArrayList and passes most calls straight
 * through. Index-based methods keep ArrayList's bounds checks and exceptions.
 */
package com.seldezo.platform;

import app.device.ObjectComparator;

import java.util.ArrayList;
import java.util.Collections;

public class ObjectList implements app.session.ObjectList {
    private final ArrayList<Object> items = new ArrayList<>();

    @Override
    public void sort(ObjectComparator comparator) {
        // A null comparator leaves the order unchanged, rather than sorting by natural order.
        if (comparator != null) {
            Collections.sort(items, comparator);
        }
    }

    @Override
    public boolean add(Object object) {
        items.add(object);
        return true;
    }

    @Override
    public Object[] toArray() {
        // An empty list yields null, not an empty array, so callers must check for null.
        return items.size() > 0 ? items.toArray() : null;
    }

    @Override
    public void insert(int index, Object object) {
        items.add(index, object);
    }

    @Override
    public boolean contains(Object object) {
        return items.contains(object);
    }

    @Override
    public boolean empty() {
        return items.isEmpty();
    }

    @Override
    public Object get(int i) {
        return items.get(i);
    }

    @Override
    public void truncate(int i) {
        if (i <= 0) {
            return;
        }
        items.ensureCapacity(i);
    }

    @Override
    public void remove(int index) {
        items.remove(index);
    }

    @Override
    public void reset() {
        items.clear();
    }

    @Override
    public void set(int i, Object object) {
        items.set(i, object);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Null items are skipped, and separators go only between written items. For example, items
        // a, null, b give "a; b".
        for (int n = 0; n < size(); n++) {
            Object item = get(n);
            if (item != null) {
                if (result.length() > 0) {
                    result.append("; ");
                }
                result.append(item.toString());
            }
        }
        return result.toString();
    }

    @Override
    public boolean remove(Object object) {
        // Removes only the first equal item. This overload is chosen for object arguments, while a
        // plain int argument goes to remove(int) by index.
        return items.remove(object);
    }

}
