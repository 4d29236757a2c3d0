package app.history;

import app.device.Clock;
import app.roster.ChannelUser;
import app.roster.ContactList;
import com.seldezo.platform.ImageUtils;

import java.util.List;

/**
 * Message item that keeps its own text, status and uploader; type 4 flags and type 1 texts are
 * handled here and other types go to the base class.
 */
public class PendingMessage extends AbstractItem {

	public PendingMessage() {
	}
	
	public PendingMessage(long timestamp, boolean received, String id, String sender, int length, int level, int size, String to, String subtype, String name, ChannelUser source) {
		super(timestamp, received, id, sender, length, level, size, to, subtype);
		this.name = name;
		// remote is true exactly when a source is given, and the same object is kept as the
		// uploader.
		remote = source != null;
		this.upload = source;
	}

	/*****
	 * Returns true if the text is set, there is no uploader and the name is not a special contact.
	 */
	@Override
	public boolean isConnected() {
		return !ImageUtils.isEmpty(this.text2) && this.upload == null && !ContactList.isSpecialContact(this.name);
	}

	/*****
	 * Returns true if a summary is set, the message is younger than two hours and neither prefix nor url is set.
	 */
	@Override
	public boolean isSignedIn() {
		return !ImageUtils.isEmpty(this.summary) && this.getTimestamp() + 7200000L > Clock.getBaseTime()
				&& ImageUtils.isEmpty(this.prefix) && ImageUtils.isEmpty(this.url);
	}

	/*****
	 * Returns true once two minutes have passed since the message timestamp.
	 */
	@Override
	public boolean isBusy() {
		return this.getTimestamp() + 120000L < Clock.getBaseTime();
	}

	@Override
	public boolean isLocked() {
		// This depends on isConnected, so a subclass that overrides only isConnected also changes
		// this result.
		return this.isConnected() && this.state == 0;
	}

	public boolean canRetry() {
		return false;
	}

	@Override
	public int getCategory() {
		return 8;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean isVoice(int flag) {
		return super.isVoice(flag) || flag == 4;
	}
	
	@Override
	public boolean isTextKind(int flag) {
		return super.isTextKind(flag) || flag == 1 || flag == 8;
	}

	/*****
	 * Initializes the message; every non-null chunk adds the chunk size to the total size.
	 * @param name Name.
	 * @param data Data.
	 * @param chunks Chunks.
	 * @param duration Duration.
	 */
	@Override
	public void init(String name, byte[] data, List<byte[]> chunks, int duration) {
		super.init(name, data, chunks, duration);
		if (chunks != null) {
			for (int i = 0; i < chunks.size(); i++) {
				byte[] array = chunks.get(i);
				if (array != null) {
					// Each non-null chunk adds factor whatever its length, on top of the size left
					// by super.init; for example, three chunks with one null and factor 20 add 40.
					flag += duration;
				}
			}
		}
	}

	@Override
	public void setSource(ChannelUser source) {
		upload = source;
	}

	@Override
	public void setEmail(String value) {
		// The same field backs setTextFor type 1, getTextFor type 1 and getServerAddress.
		text2 = value;
	}

	/*****
	 * Sets field value by type.
	 * @param type Field type.
	 * @param value Field value.
	 */
	@Override
	public void setFlagFor(int type, int value) {
		switch(type) {
		case 4:
			// Type 4 is the same field read by getStatus and written by setStatus.
			status = value;
			break;
		default:
			super.setFlagFor(type, value);
			break;
		}
	}

	@Override
	public int getStatus() {
		return status;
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
			text2 = value;
			break;
		default:
			super.setTextFor(type, value);
			break;
		}
	}

	@Override
	public void setStatus(int value) {
		status = value;
	}

	/**
	 * Returns the uploader, if applicable.
	 */
	@Override
	public ChannelUser getFile() {
		return upload;
	}

	@Override
	public String getServerAddress() {
		return text2;
	}

	@Override
	public ChannelUser getPresence() {
		// This is the same object getFile returns.
		return upload;
	}

	/*****
	 * Returns field value by type.
	 * @param type Field type.
	 */
	@Override
	public int getFlag(int type) {
		switch(type) {
		case 4:
			return status;
		default:
			return super.getFlag(type);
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
			// A null text is returned as an empty string, so callers never get null for type 1.
			return text2 != null ? text2 : "";
		default:
			return super.getTextFor(type);
		}
	}

	public void notified(boolean durable) {
	}

	/** A stored message keeps no completion state of its own; one still being received does. */
	public void setComplete(boolean value) {
	}

	private String text2;

	private int status;

	/*****
	 * Uploader, if applicable.
	 */
	private ChannelUser upload;

}
