/*
 * sort takes a list and a comparator and returns without changing either.
 */
package app.session;

import java.util.Comparator;

public final class ListSorter {
	public static void sort(ObjectArrayList list, Comparator comparator) {
		// Intentionally empty.
	}
}
