/*
 * Holds a file entry in the history: a text, a user that getFile and getPresence both return, and
 * the allowEdit value that isReady returns; getType reports 32.
 */
package app.history;

import com.seldezo.client.core.Analytics;

import app.device.Clock;

import app.roster.ChannelUser;


public class FileMessage extends MessageItem {

	public FileMessage(boolean allowEdit) {
		outgoing = allowEdit;
		remote = true;
	}

	@Override
	public void setSource(ChannelUser value) {
		source = value;
	}

	@Override
	public void setText(String value) {
		fileText = value;
	}

	@Override
	public String getText() {
		return fileText;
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
	public int getType() {
		return 32;
	}

	@Override
	public boolean isReady() {
		return outgoing;
	}

	/**
	 * Stamps the entry with Clock.getBaseTime() and a new HistoryManager id. The one-argument
	 * constructor leaves both to the superclass.
	 */
	public FileMessage(boolean allowEdit, String contactName, ChannelUser file, String valueChanged) {
		super(Clock.getBaseTime(), true, HistoryManager.createId());
		outgoing = allowEdit;
		name = contactName;
		remote = true;
		source = file;
		fileText = valueChanged;
	}
	
	private String fileText;
	private boolean outgoing;
	private ChannelUser source;
}
