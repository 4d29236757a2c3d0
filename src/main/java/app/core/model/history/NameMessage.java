package app.core.model.history;

import app.device.Clock;
import app.history.HistoryManager;
import app.history.MessageItem;
import app.roster.ChannelUser;

/**
 * An ad hoc conversation event of type 1024: the conversation got a new name; the file is the one
 * who renamed it (none when the account itself did).
 */
public class NameMessage extends MessageItem {
	private final boolean outgoing;
	private final ChannelUser author;
	private final String newName;

	public NameMessage(boolean outgoing, String channelName, ChannelUser author, String newName) {
		super(Clock.getBaseTime(), true, HistoryManager.createId());
		this.outgoing = outgoing;
		this.name = channelName;
		this.remote = true;
		this.author = author;
		this.newName = newName;
	}

	public String getNewName() {
		return newName;
	}

	@Override
	public int getType() {
		return 1024;
	}

	@Override
	public boolean isReady() {
		return outgoing;
	}

	@Override
	public ChannelUser getFile() {
		return author;
	}
}
