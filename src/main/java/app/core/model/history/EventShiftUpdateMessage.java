package app.core.model.history;

import app.device.Clock;
import app.history.HistoryManager;
import app.history.MessageItem;

/**
 * A shared-device event of type 256: the shift of the user (the username) ended.
 */
public class EventShiftUpdateMessage extends MessageItem {

	public EventShiftUpdateMessage(String contactName, String user) {
		super(Clock.getBaseTime(), true, HistoryManager.createId());
		this.name = contactName;
		this.text = user;
	}

	@Override
	public int getType() {
		return 256;
	}

	@Override
	public boolean isReady() {
		return false;
	}
}
