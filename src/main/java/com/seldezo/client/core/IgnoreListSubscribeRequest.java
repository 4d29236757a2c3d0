/*
 * Builds the subscribe messages for an ignore list and starts sending them.
 * BulkSubscribeRequest.appendParts splits the names into JSON fragments. Each fragment is wrapped
 * in its own subscribe command, and the resulting byte arrays become the queue that sendNext works
 * through.
 */
package com.seldezo.client.core;

import com.seldezo.platform.ButtonList;

import app.session.BooleanHolder;
import app.session.StringUtils;
import java.util.List;

public class IgnoreListSubscribeRequest extends BulkSubscribeRequest {
	public IgnoreListSubscribeRequest(ClientCore core, List<String> subscriptions) {
		super(core, false);
		final boolean incoming = true;
		ButtonList parts = new ButtonList();
		BulkSubscribeRequest.appendParts(subscriptions, "ignore_list", new BooleanHolder(true), parts, incoming);
		// Drop a trailing empty part
		if (parts.size() > 1) {
			// The last part is dropped only when there are at least two parts, so a single empty
			// part still produces one message.
			StringBuffer sb = (StringBuffer)parts.get(parts.size() - 1);
			if ((sb == null) || (sb.length() == 0)) {
				parts.remove(parts.size() - 1);
			}
		}
		ButtonList list = null;
		if (parts.size() != 0) {
			list = new ButtonList();
			for (int i = 0; i < parts.size(); i++) {
				final String separator = ",";
				// Each part becomes {"command":"subscribe",<part>}. A null or empty part yields
				// just {"command":"subscribe"}.
				StringBuilder sb = new StringBuilder("{\"command\":\"subscribe\"");
				StringBuffer part = (StringBuffer)parts.get(i);
				if ((part != null) && (part.length() > 0)){
					sb.append(separator);
					sb.append(part);
				}
				sb.append("}");
				byte[] data = StringUtils.toUtf8Bytes(sb.toString());
				list.add(data);
			}
		}
		// The queue stays null when appendParts produced no parts, and sendNext is still called.
		queue = list;
		sendNext();
	}

	@Override
	protected int getTimeout() {
		return 20000;
	}
}
