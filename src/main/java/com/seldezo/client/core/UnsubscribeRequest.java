/*
 * Bulk request that unsubscribes a list of names. appendParts gathers the names into buffers under
 * the ignore_list key, each buffer becomes one part_unsubscribe command body encoded as UTF-8, and
 * sending starts with the first body in the queue.
 */
package com.seldezo.client.core;

import app.session.BooleanHolder;
import app.session.StringUtils;
import com.seldezo.platform.ButtonList;

import java.util.List;

public class UnsubscribeRequest extends BulkSubscribeRequest {

	public UnsubscribeRequest(ClientCore client, List<String> names) {
		super(client, false);

		ButtonList buffers = null;
		ButtonList collection = new ButtonList();
		BooleanHolder firstEntry = new BooleanHolder(true);
		BulkSubscribeRequest.appendParts(names, "ignore_list", firstEntry, collection, true);
		// Check whether the last buffer is empty.
		if (collection.size() > 1) {
			StringBuffer last = (StringBuffer)collection.get(collection.size() - 1);
			if ((last == null) || (last.length() == 0)) {
				collection.remove(collection.size() - 1);
			}
		}

		// Check if we have no messages.
		if (collection.size() > 0) {
			// Now we build the command body. Also, convert StringBuffers to byte[]s.
			buffers = new ButtonList();
			for (int i = 0; i < collection.size(); i++) {
				StringBuilder sb = new StringBuilder();
				sb.append("{\"");
				sb.append("command");
				sb.append("\":\"");
				sb.append("part_unsubscribe");
				sb.append("\"");

				StringBuffer buffer = (StringBuffer)collection.get(i);
				if ((buffer != null) && (buffer.length() > 0)) {
					sb.append(",");
					sb.append(buffer);
				}

				sb.append("}");
				buffers.add(StringUtils.toUtf8Bytes(sb.toString()));
			}
		}

		// When no buffer was produced, the queue is null.
		queue = buffers;
		sendNext();
	}

	@Override
	protected int getTimeout() {
		return 20000;
	}
}
