package app.history;

import app.device.Clock;
import app.roster.ChannelUser;
import com.seldezo.client.core.Analytics;

/**
 * Always remote; text type 0 is its only text field, and only flag 0 counts as a text kind.
 */
public class MediaMessage extends MessageItem {

	/*****
	 * Creates an instance of this object.
	 */
    public MediaMessage(boolean persistent) {
    	this.persistent = persistent;
    	this.remote = true;
    }
    
	/*****
	 * Creates an instance of this object.
	 * @param persistent Value returned by isReady.
	 * @param sender The sender of the message.
	 * @param file Associated file.
	 * @param text Associated text.
	 */
	public MediaMessage(boolean persistent, String sender, ChannelUser file, String text) {
		super(Clock.getBaseTime(), true, HistoryManager.createId());
    	this.persistent = persistent;
    	this.name = sender;
    	this.remote = true;
    	this.upload = file;
    	this.text5 = text;
	}
	
	private boolean persistent;

	private ChannelUser upload;
	
	/*****
	 * Text of this message.
	 */
	private String text5;

	@Override
	public boolean isTextKind(int flag) {
		switch(flag) {
		case 0:
			return true;
		}
		return false;
	}	
	
	@Override
	public int getType() {
		return 2048;
	}

	@Override
	public void setSource(ChannelUser file) {
		this.upload = file;
	}

	/*****
	 * Sets field value by type.
	 * @param type Field type.
	 * @param value Field value.
	 */
	@Override
	public void setTextFor(int type, String value) {
		switch(type) {
		case 0:
			 // Types other than 0 are ignored.
			 this.text5 = value;
			 break;
		}
	}

	/*****
	 * Returns the text of this message.
	 */
	public String getText() {
		return this.text5;
	}

	@Override
	public ChannelUser getFile() {
		return this.upload;
	}

	@Override
	public ChannelUser getPresence() {
		// This is the same object getFile returns.
		return this.upload;
	}
	
	@Override
	public boolean isReady() {
		return this.persistent;
	}

	/** Flag 3 is the mute (1) or unmute (0) of the event; the mute's length is position 5, in ms. */
	private boolean flag;

	@Override
	public boolean isVoice(int type) {
		return type == 3;
	}

	@Override
	public void setFlagFor(int type, int value) {
		if (type == 3) {
			this.flag = (value != 0);
		}
	}

	@Override
	public int getFlag(int type) {
		return (type == 3 && this.flag) ? 1 : 0;
	}

	@Override
	public boolean isFlagged() {
		return this.flag;
	}

	@Override
	public int getDurationSeconds() {
		return (int) (getPositionFor(5) / 1000);
	}

	/**
	 * Returns string field value by type.
	 * @param type Field type.
	 */
	@Override
	public String getTextFor(int type) {
		switch(type) {
		case 0:
			// This may return null, unlike TextLinesMessage, which gives an empty string for type
			// 0.
			return this.text5;
		default:
			return null;
		}
	}
}
