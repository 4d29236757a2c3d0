/*
 * Holds a status entry in the history: a text, a user that getFile and getPresence return, a
 * count, and one boolean exposed as flag index 3 through getFlag, setFlagFor and isVoice. getType
 * reports 16, and isReady returns the allowEdit value.
 */
package app.history;

import app.device.Clock;

import app.roster.ChannelUser;

import com.seldezo.client.core.Analytics;


public class StatusMessage extends MessageItem {

	public StatusMessage(boolean allowEdit) {
		persistent = allowEdit;
		remote = true;
	}

	@Override
	public void setSource(ChannelUser value) {
		file = value;
	}

	@Override
	public void setCount(int value) {
		count = value;
	}

	@Override
	public void setFlagFor(int index, int value) {
		switch (index) {
		case 3:
			// Any nonzero value sets the flag and 0 clears it. Other indices are ignored, and
			// getFlag reads them as 0.
			flagged = value != 0;
		}
	}

	@Override
	public void setText(String value) {
		statusText = value;
	}

	@Override
	public String getText() {
		return statusText;
	}

	@Override
	public int getCount() {
		return count;
	}

	public boolean isFlagged() {
		return flagged;
	}

	@Override
	public ChannelUser getFile() {
		return file;
	}

	@Override
	public ChannelUser getPresence() {
		return file;
	}

	@Override
	public int getFlag(int index) {
		switch (index) {
		case 3:
			return flagged ? 1 : 0;
		}
		return 0;
	}

	@Override
	public boolean isReady() {
		return persistent;
	}

	@Override
	public int getType() {
		return 16;
	}

	@Override
	public boolean isVoice(int index) {
		return index == 3;
	}

	public StatusMessage(boolean allowEdit, String contactName, ChannelUser file, String valueChanged, boolean displayFlags, int valueType) {
		// Stamps the entry with Clock.getBaseTime() and a new HistoryManager id; displayFlags
		// becomes the flag and valueType the count.
		super(Clock.getBaseTime(), true, HistoryManager.createId());
		persistent = allowEdit;
		name = contactName;
		remote = true;
		this.file = file;
		statusText = valueChanged;
		flagged = displayFlags;
		count = valueType;
	}

	private int count;
	private boolean flagged;
	private boolean persistent;
	private ChannelUser file;
	private String statusText;
}
