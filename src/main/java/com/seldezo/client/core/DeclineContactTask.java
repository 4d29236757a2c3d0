/*
 * Queues JSON decline_contact requests as UTF-8 byte payloads and starts sending them through the
 * inherited sendNext. A single name yields one payload, while a list is packed by buildChunks into
 * several payloads kept under a size limit. A name reported back through logFailure is kept for
 * getFailedName.
 */
package com.seldezo.client.core;

import app.session.ObjectArrayList;
import app.session.StringUtils;
import app.text.TextBuilders;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

import java.util.List;

import org.json.JSONObject;

public class DeclineContactTask extends BulkSubscribeRequest {
	DeclineContactTask(ClientCore session) {
		super(session);
	}

	// Splits the names into payloads of at most 64 KB each.
	static ObjectArrayList buildChunks(String cmdPrefix, List<String> contactIds) {
		ButtonList bufs = null;
		if (contactIds != null && !contactIds.isEmpty()) {
			bufs = new ButtonList();
			StringBuffer b = null;
			for (String s : contactIds) {
				if (b != null) {
					int len = b.length();
					// This estimates the buffer length if s were added: the current characters,
					// the name and 5 more characters. For example, 65,530 buffered characters and
					// a 10-character name give 65,545, which exceeds 256*256 = 65,536. The chunk
					// is then closed with ]} and the name opens a new one. The count is in
					// characters, not UTF-8 bytes, and a single long name still opens its own
					// chunk.
					int newLen = s.length() + len + 4 + 1;
					if (newLen > 256*256) {
						byte[] t = StringUtils.toUtf8Bytes(b.append("]}").toString());
						bufs.add(t);
						b = null;
					}
				}
				if (b == null) {
					b = new StringBuffer();
					b.append("{\"").append("command").append("\":\"").append(cmdPrefix).append("\",\"").append("name").append("\":[");
				} else {
					b.append(",");
				}
				b.append(JSONObject.quote(s));
			}
			if (b != null) {
				byte[] t = StringUtils.toUtf8Bytes(b.append("]}").toString());
				bufs.add(t);
			}
		}
		// Returns null when the list is null or empty, which leaves the queue unset.
		return bufs;
	}
	
	@Override
	protected int getTimeout() {
		return 5000;
	}

	@Override
	protected void logFailure(String contactId) {
		failedName = contactId;
	}

	private String failedName;

	public String getFailedName() {
		return this.failedName;
	}

	public DeclineContactTask(ClientCore session, String name) {
		super(session);
		// An empty name leaves the queue unset, but sendNext still runs.
		if (!ImageUtils.isEmpty(name)) {
			ButtonList a = new ButtonList();
			a.add(StringUtils.toUtf8Bytes(TextBuilders.newBuilderWith("{\"").append("command").append("\":\"").append("decline_contact").append("\",\"").append("name").append("\":").append(JSONObject.quote(name)).append("}").toString()));
			this.queue = a;
		}
		sendNext();
	}

	public DeclineContactTask(ClientCore session, List<String> contactIds) {
		super(session);
		this.queue = buildChunks("decline_contact", contactIds);
		sendNext();
	}
}
