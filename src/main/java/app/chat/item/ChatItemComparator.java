/*
 * Orders chat items and ad hoc conversations newest first. A ChatItem supplies its time and id,
 * and an AdhocConversation supplies its invite time and name; any other object counts as time 0
 * with a null name. Equal times fall back to StringUtils.compareIgnoreCaseNullSafe on those
 * strings. One shared instance is created lazily through getInstance.
 */
package app.chat.item;

import app.device.ObjectComparator;
import app.roster.AdhocConversation;
import app.session.StringUtils;

public class ChatItemComparator extends ObjectComparator {
	private ChatItemComparator() {
	}

	public static ObjectComparator getInstance() {
		ObjectComparator ret = instance;
		if (null == ret) {
			ret = new ChatItemComparator();
			instance = ret;
		}
		return ret;
	}

	@Override
	public int compare(Object x, Object y) {
		long xTime = 0;
		String xName = null;
		long yTime = 0;
		String yName = null;
		if (x instanceof ChatItem) {
			ChatItem ci = (ChatItem) x;
			xTime = ci.getTime();
			xName = ci.getId();
		} else if (x instanceof AdhocConversation) {
			AdhocConversation ac = (AdhocConversation) x;
			xTime = ac.getInvitedOn();
			xName = ac.getName();
		}
		if (y instanceof ChatItem) {
			ChatItem ci = (ChatItem) y;
			yTime = ci.getTime();
			yName = ci.getId();
		} else if (y instanceof AdhocConversation) {
			AdhocConversation ac = (AdhocConversation) y;
			yTime = ac.getInvitedOn();
			yName = ac.getName();
		}
		// Larger times sort first: x at 200 against y at 100 gives -1, so x comes before y.
		if (xTime > yTime)
			return -1;
		if (xTime < yTime)
			return 1;
		return StringUtils.compareIgnoreCaseNullSafe(xName, yName);
	}

	private static ObjectComparator instance;
}
