package app.core.model.history;

import app.device.Clock;
import app.history.HistoryManager;
import app.history.MessageItem;
import app.roster.ChannelUser;

/**
 * A channel event of type 16: a user was made an administrator (flagged) or stopped being one.
 * The text holds that user's name, the file the one who changed it.
 */
public class AdminChangeMessage extends MessageItem {
	private final boolean outgoing;
	private final ChannelUser author;
	private final boolean added;

	public AdminChangeMessage(boolean outgoing, String channelName, ChannelUser author, String user, boolean added) {
		super(Clock.getBaseTime(), true, HistoryManager.createId());
		this.outgoing = outgoing;
		this.name = channelName;
		this.remote = true;
		this.author = author;
		this.text = user;
		this.added = added;
	}

	@Override
	public int getType() {
		return 16;
	}

	@Override
	public boolean isReady() {
		return outgoing;
	}

	@Override
	public ChannelUser getFile() {
		return author;
	}

	@Override
	public boolean isFlagged() {
		return added;
	}
}
