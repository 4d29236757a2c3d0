package app.history;

import app.device.Clock;
import app.roster.ChannelUser;
import com.seldezo.client.core.Analytics;
import com.seldezo.platform.ImageUtils;

/**
 * Always remote; holds its text as lines, with flag 3 as its only flag and text type 0 as its only
 * text.
 */
public class TextLinesMessage extends MessageItem {

    /**
     * Creates an instance of this object.
     * @param persistent Value returned by isReady.
     */
    public TextLinesMessage(boolean persistent) {
    	this.persistent = persistent;
    	this.remote = true;
    }
    
	/*****
	 * Creates an instance of this object.
	 * @param persistent Value returned by isReady.
	 * @param sender The sender of the message.
	 * @param file Associated file.
	 * @param text Associated texts.
	 * @param markup Flag.
	 * @param time Timestamp; the current time is used if it is not positive.
	 */
	public TextLinesMessage(boolean persistent, String sender, ChannelUser file, String[] text, boolean markup, long time) {
		super((time > 0) ? time : Clock.getBaseTime(), true, HistoryManager.createId());
    	this.persistent = persistent;
    	this.name = sender;
    	this.remote = true;
    	this.upload = file;
    	this.lines = text;
    	this.flag = markup;
	}
	
	private boolean persistent;

	private ChannelUser upload;
	
	/*****
	 * Text lines of this message.
	 */
	private String[] lines;
	
	private boolean flag;
	
	@Override
	public boolean isVoice(int flag) {
		switch(flag) {
		case 3:
			return true;
		}
		return false;
	}
	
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
		return 1024;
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
	public void setFlagFor(int type, int value) {
		switch(type) {
		case 3:
			// Any non-zero value sets the flag; other types are ignored.
			this.flag = (value != 0); 
			break;
		}
	}

	/*****
	 * Sets field value by type; the text is split into lines.
	 * @param type Field type.
	 * @param value Field value.
	 */
	@Override
	public void setTextFor(int type, String value) {
		switch(type) {
		case 0:
			 // Lines are split on newlines here and joined back with the same separator in
			 // getTextFor.
			 this.lines = ImageUtils.split(value, "\n");
			 break;
		}
	}

	/*****
	 * Returns the text lines of this message.
	 */
	public String[] getLines() {
		return this.lines;
	}

	/*****
	 * Returns flag.
	 */
	public boolean isFlagged() {
		return this.flag;
	}

	@Override
	public ChannelUser getFile() {
		return this.upload;
	}

	@Override
	public ChannelUser getPresence() {
		return this.upload;
	}

	/*****
	 * Returns field value by type.
	 * @param type Field type.
	 */
	@Override
	public int getFlag(int type) {
		switch(type) {
		case 3:
			return this.flag ? 1 : 0;
		}
		// Every type other than 3 reads as 0.
		return 0;
	}
	
	@Override
	public boolean isReady() {
		return this.persistent;
	}

	/**
	 * Returns string field value by type; the lines are joined.
	 * @param type Field type.
	 */
	@Override
	public String getTextFor(int type) {
		switch(type) {
		case 0:
			String text = ImageUtils.join(this.lines, "\n");
			// A null from join is returned as an empty string for type 0.
			return (text != null) ? text : "";
		default:
			return null;
		}
	}
}
