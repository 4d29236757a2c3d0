package app.uri;

import app.device.ObjectComparator;

final class UriComparator extends ObjectComparator {

	UriComparator() {
	}
	
	@Override
	public int compare(Object lhs, Object rhs) {
		int a = 0;
		int a1 = 0;
		if ((lhs != null) && (lhs instanceof ContactUri)) {
			ContactUri l = (ContactUri)lhs;
			a = l.major;
			a1 = l.minor;
		}
		int b = 0;
		int b1 = 0;
		if ((rhs != null) && (rhs instanceof ContactUri)) {
			ContactUri r = (ContactUri)rhs;
			b = r.major;
			b1 = r.minor;
		}
		// Null or non-ContactUri arguments sort as major 0, minor 0. Order is by major, then
		// minor, ascending. Returning -1 or 1 avoids the overflow a subtraction could hit.
		return (a != b) ? ((a < b) ? -1 : 1) : ((a1 != b1) ? ((a1 < b1) ? -1 : 1) : 0);
	}
}
