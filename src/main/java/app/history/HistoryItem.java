/*
 * A history entry of type 256 that adds a sender, a played flag and a label to MessageItem's
 * fields. getFile and getPresence both return that sender, and flag field 3, read and written as 0
 * or 1, is the only numbered flag it keeps. isReady returns the incoming value given at
 * construction, and MessageItem reads it back through isOutgoing.
 */
package app.history;

import com.seldezo.client.core.Analytics;

import app.device.Clock;
import app.roster.ChannelUser;

public class HistoryItem extends MessageItem {

	private ChannelUser source;

	private boolean played;

	private boolean incoming;

	private String label;

	@Override
	public void setSource(ChannelUser sender) {
		this.source = sender;
	}

	@Override
	public void setFlagFor(int case1, int value) {
		if (case1 == 3) {
			played = (value != 0);
		}
	}

	@Override
	public void setAvatarUrl(String uid) {
		label = uid;
	}

	@Override
	public int getType() {
		return 256;
	}

	@Override
	public String getAvatarUrl() {
		return label;
	}

	public boolean isPlayed() {
		return played;
	}

	@Override
	public ChannelUser getFile() {
		return source;
	}

	@Override
	public ChannelUser getPresence() {
		return source;
	}

	@Override
	public int getFlag(int field) {
		switch (field) {
		case 3:
			return (played ? 1 : 0);
		default:
			return 0;
		}
	}

	/**
	 * Stamps the base clock time, marks the item finished and takes an id from HistoryManager;
	 * MessageItem replaces any id that is not 32 characters long. The muted argument becomes the
	 * played flag.
	 */
	public HistoryItem(boolean incoming, String itemId, ChannelUser sender, String uid, boolean muted) {
		super(Clock.getBaseTime(), true, HistoryManager.createId());

		this.incoming = incoming;
		this.name = itemId;
		this.remote = true;
		this.source = sender;
		this.label = uid;
		this.played = muted;
	}

	public HistoryItem(boolean incoming) {
		this.incoming = incoming;
		this.remote = true;
	}

	@Override
	public boolean isReady() {
		return incoming;
	}

	@Override
	public boolean isVoice(int aspect) {
		return aspect == 3;
	}
}
