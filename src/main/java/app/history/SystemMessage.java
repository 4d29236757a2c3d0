package app.history;

import app.device.Clock;
import app.roster.ChannelUser;
import com.seldezo.client.core.Analytics;

/**
 * System item that is always remote; getFlag answers only type 3 and returns 0 for all others.
 */
public class SystemMessage extends MessageItem {

    /**
     * Creates an instance of this object.
     * @param persistent Value returned by isReady.
     */
    public SystemMessage(boolean persistent) {
    	this.persistent = persistent;
    	this.remote = true;
    }
    
	/*****
	 * Creates an instance of this object.
	 * @param persistent Value returned by isReady.
	 * @param sender Sender.
	 * @param file Contact.
	 * @param summary Text.
	 * @param deleted Flag.
	 * @param displayPolicy Value returned by getColor.
	 */
	public SystemMessage(boolean persistent, String sender, ChannelUser file, String summary, boolean deleted, int displayPolicy) {
		// The timestamp is the creation time, and the item is always marked as received.
		super(Clock.getBaseTime(), true, HistoryManager.createId());
    	this.persistent = persistent;
    	this.name = sender;
    	this.remote = true;
    	this.upload = file;
    	this.name3 = summary;
    	this.flag = deleted;
    	this.priority = displayPolicy;
	}
	
	private boolean persistent;

	private ChannelUser upload;
	
	private int priority;
	
	private String name3;
	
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
	public int getType() {
		return 4;
	}

	@Override
	public void setSource(ChannelUser file) {
		this.upload = file;
	}

	@Override
	public void setCount(int value) {
		this.priority = value;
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
			// Any non-zero value sets the flag; other types are ignored and not passed to the base
			// class.
			this.flag = (value != 0); 
			break;
		}
	}

	@Override
	public void setAvatarUrl(String url) {
		// The avatar URL shares its field with the summary given to the constructor.
		this.name3 = url;
	}

	@Override
	public String getAvatarUrl() {
		return this.name3;
	}

	@Override
	public int getColor() {
		return this.priority;
	}

	/** The block's length in seconds (the value the history stores with the event). */
	@Override
	public int getDurationSeconds() {
		return this.priority;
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
		// This is the same object getFile returns.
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
		default:
			// Every type other than 3 reads as 0.
			return 0;
		}
	}
	
	@Override
	public boolean isReady() {
		return this.persistent;
	}
}
