/*
 * Video message whose deleted state is a single flag that starts false, is written by
 * setAutoSignIn and is read back by isDeleted.
 */
package app.history;

import app.device.Clock;
import app.roster.ChannelUser;
import com.seldezo.client.core.Analytics;

class CancelableMessage extends VideoMessage {
	CancelableMessage(HistoryManager history, long timestamp, boolean incoming, String senderEdt, boolean timedOut, ChannelUser file, double percent, double scale, String name, double lat, String type) {
		// Only a timestamp of exactly 0 is replaced by Clock.getBaseTime(), and each instance gets
		// a fresh id from HistoryManager.createId().
		super((timestamp == 0) ? Clock.getBaseTime() : timestamp, HistoryManager.createId(), incoming, senderEdt, timedOut, null, percent, scale, name, lat, type);
	}
	
	@Override
	public void setAutoSignIn(boolean incoming) {
		this.cancelled = incoming;
	}
	
	@Override
	public boolean isDeleted() {
		return this.cancelled;
	}
	
	private boolean cancelled;
}
