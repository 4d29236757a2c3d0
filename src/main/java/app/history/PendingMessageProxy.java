package app.history;

import java.util.List;

/**
 * Copies a message's fields when built and forwards identity, time, priority, flags, texts and
 * state to the real message; it keeps its own payload and chunks.
 */
public class PendingMessageProxy extends PendingMessage {

	/*****
	 * Creates an instance of this object.
	 * @param message Message for which to make a proxy.
	 */
	public PendingMessageProxy(PendingMessage message) {
		// offset is passed as length, prefix as to and url as subtype.
		super(message.getTimestamp(), message.finished, message.getId(), message.getKey(),
				message.offset, message.span, message.flag, message.prefix, 
				message.url, message.name, message.getFile());
		// asMessageItem() is used so that a proxy of a proxy still points at the real message.
		target = (PendingMessage)message.asMessageItem();
	}
	
	/**
	 * The real message.
	 */
	private final PendingMessage target;

	/*****
	 * Returns true if this is the same item as the given object.
	 * @param item Item to check.
	 */
	@Override
	public boolean isSameItem(MessageItem item) {
		// The real message counts as the same item as this proxy.
		return item == target || super.isSameItem(item);
	}
	
	/*****
	 * Returns the real message.
	 */
	@Override
	public MessageItem asMessageItem() {
		return target;
	}
	
	@Override
	public String getId() {
		return target.getId();
	}

	@Override
	public String getServerAddress() {
		return target.getServerAddress();
	}

	@Override
	public long getTimestamp() {
		return target.getTimestamp();
	}
	
	@Override
	public int getPriority() {
		return target.getPriority();
	}
	
	@Override
	public void setPriority(int priority) {
		target.setPriority(priority);
	}
	
	@Override
	public long getLastUpdateTime() {
		return target.getLastUpdateTime();
	}
	
	@Override
	public boolean isHidden() {
		return target.isHidden();
	}
	
	@Override
	public boolean isLocked() {
		return target.isLocked();
	}
	
	/*****
	 * Plays this item and updates the real message's counters afterwards.
	 */
	@Override
	public boolean canPlay(RingBufferFile buffer, ImageDiskCache disk) {
		boolean handled = super.canPlay(buffer, disk);
		// The proxy's playback counters are written to the real message after playback, whatever
		// it returned.
		target.setCounters(span, offset, flag);
		return handled;
	}

	@Override
	public String getLabel() {
		return target.getLabel();
	}
	
	/*****
	 * Returns a long field value by type.
	 * @param type Field type.
	 */
	@Override
	public long getPositionFor(int type) {
		return target.getPositionFor(type);
	}
	
	/*****
	 * Sets a long field value by type.
	 * @param type Field type.
	 * @param value Field value.
	 */
	@Override
	public void setTimeFor(int type, long value) {
		// This is stored on both, while getPositionFor reads only the real message.
		super.setTimeFor(type, value);
		target.setTimeFor(type, value);
	}

	/*****
	 * Returns field value by type.
	 * @param type Field type.
	 */
	@Override
	public int getFlag(int type) {
		return target.getFlag(type);
	}
	
	/*****
	 * Returns a string value by type.
	 * @param type Field type.
	 */
	@Override
	public String getTextFor(int type) {
		return target.getTextFor(type);
	}

	/**
	 * Initializes this item, resets the offset and passes the name on to the real message.
	 */
	@Override
	public void init(String data, byte[] binary, List<byte[]> chunks, int duration) {
		super.init(data, binary, chunks, duration);
		// The offset is reset after super.init, so any offset set there is discarded.
		offset = 0;
		target.setDraft(data);
	}

	@Override
	protected List<byte[]> getChunks() {
		return chunks;
	}
	
	@Override
	protected byte[] getPayload() {
		return data;
	}
	
	@Override
	protected void setChunks(List<byte[]> data) {
		chunks = data;
	}
	
	@Override
	protected void setPayload(byte[] data) {
		this.data = data;
	}
	
	/**
	 * Chunks.
	 */
	private List<byte[]> chunks;
	
	/**
	 * Binary data.
	 */
	private byte[] data;

	@Override
	public void reset() {
		super.reset();
		// Both the proxy and the real message are reset.
		target.reset();
	}

	@Override
	public boolean isConnected() {
		return target.isConnected();
	}
}
