package app.history;

import app.device.Clock;
import app.roster.ChannelWithSettings;
import app.roster.Contact;
import app.roster.ContactList;

import java.util.List;

/**
 * Message item holding an attempts count and a text field of its own.
 */
public class QueuedMessage extends AbstractItem {
		
	public QueuedMessage() {
	}
	
	public QueuedMessage(long timestamp, boolean incoming, String id, String sender, int status, int priority, int size, String config, String attributes) {
		super(timestamp, incoming, id, sender, status, priority, size, config, attributes);
	}

	@Override
	public boolean isConnected() {
		// The state must be non-zero. A remote item passes regardless of name; any other passes
		// only if its name is not a special contact.
		return this.state != 0 && (this.remote || !ContactList.isSpecialContact(this.name));
	}

	/*****
	 * Returns true unless the state is 6 and the message is younger than two minutes.
	 */
	@Override
	public boolean isBusy() {
		return this.state != 6 || this.getTimestamp() + 120000L < Clock.getBaseTime();
	}

	@Override
	public boolean isSending() {
		return this.state == 6;
	}

	@Override
	public boolean isLocked() {
		// Locked only while sending (state 6) and connected.
		return this.isConnected() && this.state == 6; 
	}
		
	@Override
	public boolean isValid() {
		// Because isLocked is required, only a sending, connected item can be valid.
		return !this.isDeleted() && this.getRank() != Integer.MAX_VALUE && this.isLocked();
	}
	
	@Override
	public int getCategory() {
		return 1;
	}

	@Override
	public boolean isTextKind(int flag) {
		return super.isTextKind(flag) || flag == 1;
	}

	@Override
	public boolean isVoice(int flag) {
		return super.isVoice(flag) || flag == 7;
	}

	/*****
	 * Initializes the message; the total size is the chunk count times the chunk size.
	 * @param name Name.
	 * @param data Data.
	 * @param chunks Chunks.
	 * @param duration Duration.
	 */
	@Override
	public void init(String name, byte[] data, List<byte[]> chunks, int duration) {
		super.init(name, data, chunks, duration);
		if (chunks != null) {
			// This replaces the size rather than adding to it, and null entries count: 4 chunks
			// with factor 10 give 40. Without chunks, super.init's size is kept.
			this.flag = chunks.size() * duration;
		}
	}
	
	/*****
	 * Takes name and channel flag from the contact and stores prefix and url; does nothing without a contact.
	 * @param name Contact.
	 * @param prefix Prefix.
	 * @param url Url.
	 */
	public void setSource(Contact name, String prefix, String url) {
		if (name != null) {
			this.name = name.getName();
			// remote marks a Channel, which lets isConnected skip the special-contact check.
			remote = name instanceof ChannelWithSettings;
			this.prefix = prefix;
			this.url = url;
		}
	}

	@Override
	public int getRole() {
		// The role and flag type 7 share the attempts field.
		return this.attempts;
	}

	@Override
	public void setRole(int role) {
		this.attempts = role;
	}

	@Override
	public String getServerAddress() {
		return this.text3;
	}
	
	@Override
	public void setEmail(String value) {
		this.text3 = value;
	}

	/*****
	 * Returns field value by type.
	 * @param type Field type.
	 */
	@Override
	public int getFlag(int type) {
		switch(type) {
		case 7:
			return this.attempts;
		default:
			return super.getFlag(type);
		}
	}

	/*****
	 * Sets field value by type.
	 * @param type Field type.
	 * @param value Field value.
	 */
	@Override
	public void setFlagFor(int type, int value) {
		switch(type) {
		case 7:
			this.attempts = value;
			break;
		default:
			super.setFlagFor(type, value);
			break;
		}
	}
	
	/*****
	 * Returns a string value by type.
	 * @param type Field type.
	 */
	@Override
	public String getTextFor(int type) {
		switch(type) {
		case 1:
			// A null text is returned as an empty string for type 1.
			return this.text3 != null ? this.text3 : "";
		default:
			return super.getTextFor(type);
		}
	}

	/*****
	 * Sets a string value by type.
	 * @param type Field type.
	 * @param value Field value.
	 */
	@Override
	public void setTextFor(int type, String value) {
		switch(type) {
		case 1:
			this.text3 = value;
			break;
		default:
			super.setTextFor(type, value);
			break;
		}
	}

	@Override
	public boolean isReady() {
		// Unlike PendingMessage, this is never ready.
		return false;
	}
	
	/** Deferred: held back from sending for now. */
	public void setDeferred(boolean value) {
		this.deferred = value;
	}

	public boolean isDeferred() {
		return this.deferred;
	}

	/** Accepted by the server for delivery. */
	public void setAcceptedFlag(boolean value) {
		this.accepted = value;
	}

	@Override
	public boolean isVerified() {
		return this.accepted;
	}

	/** The tunnel the message is sent through. */
	public void setTunnel(String value) {
		this.tunnel = value;
	}

	public String getTunnel() {
		return this.tunnel;
	}

	private int attempts;
	
	private String text3;

	private boolean deferred;

	private boolean accepted;

	private String tunnel;
	
}
