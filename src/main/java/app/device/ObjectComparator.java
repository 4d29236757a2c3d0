/*
 * A Comparator over plain Objects that leaves compare to subclasses.
 */
package app.device;

import java.util.Comparator;

public abstract class ObjectComparator implements Comparator<Object> {
    @Override
    public abstract int compare(Object first, Object second);
}
