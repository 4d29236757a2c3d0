/*
 * Orders contact URIs ascending by major, then by minor. A null or non-ContactUri argument counts
 * as major 0, minor 0.
 */
package app.uri;

import app.device.ObjectComparator;

final class UriComparator extends ObjectComparator {

	UriComparator() {
	}
	
	@Override
	public int compare(Object lhs, Object rhs) {
		int lhsMajor = 0;
		int lhsMinor = 0;
		if ((lhs != null) && (lhs instanceof ContactUri)) {
			ContactUri l = (ContactUri)lhs;
			lhsMajor = l.major;
			lhsMinor = l.minor;
		}
		int rhsMajor = 0;
		int rhsMinor = 0;
		if ((rhs != null) && (rhs instanceof ContactUri)) {
			ContactUri r = (ContactUri)rhs;
			rhsMajor = r.major;
			rhsMinor = r.minor;
		}
		// For example, (1,5) against (1,2) gives 1, and equal pairs give 0.
		return (lhsMajor != rhsMajor) ? ((lhsMajor < rhsMajor) ? -1 : 1) : ((lhsMinor != rhsMinor) ? ((lhsMinor < rhsMinor) ? -1 : 1) : 0);
	}
}
