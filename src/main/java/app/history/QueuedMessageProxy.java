package app.history;

import java.util.List;

/**
 * Copies a message's fields when built and forwards identity, time, priority, online state, flags,
 * texts and labels to the real message; it keeps its own payload and chunks.
 */
public class QueuedMessageProxy extends QueuedMessage {

	/**
	 * Creates an instance of this object.
	 * @param message Message for which to make a proxy.
	 */
	public QueuedMessageProxy(QueuedMessage message) {
		// offset is passed as status, level as priority, prefix as config and url as attributes;
		// name and remote are not copied.
		super(message.getTimestamp(), message.finished, message.getId(), message.getKey(),
				message.offset, message.span, message.flag, message.prefix, message.url);
		// asMessageItem() is used so that a proxy of a proxy still points at the real message.
		target = (QueuedMessage)message.asMessageItem();
	}
	
	/*****
	 * The real message.
	 */
	private final QueuedMessage target;

	/*****
	 * Returns true if this is the same item as the given object.
	 * @param item Item to check.
	 */
	@Override
	public boolean isSameItem(MessageItem item) {
		// The real message counts as the same item as this proxy.
		return item == this.target || super.isSameItem(item);
	}
	
	/*****
	 * Returns the real message.
	 */
	@Override
	public MessageItem asMessageItem() {
		return this.target;
	}

	@Override
	public int getPriority() {
		return this.target.getPriority();
	}
	
	@Override
	public void setPriority(int priority) {
		this.target.setPriority(priority);
	}
	
	@Override
	public boolean isOnline() {
		return this.target.isOnline();
	}
	
	@Override
	public long getLastUpdateTime() {
		return this.target.getLastUpdateTime();
	}
	
	@Override
	public boolean isHidden() {
		return this.target.isHidden();
	}
	
	@Override
	public boolean isLocked() {
		return this.target.isLocked();
	}
	
	/*****
	 * Plays this item and updates the real message's counters afterwards.
	 */
	@Override
	public boolean canPlay(RingBufferFile buffer, ImageDiskCache disk) {
		boolean handled = super.canPlay(buffer, disk);
		// The proxy's playback counters are written to the real message after playback, whatever
		// it returned.
		this.target.setCounters(span, offset, flag);
		return handled;
	}

	@Override
	public String getLabel() {
		return this.target.getLabel();
	}
	
	/*****
	 * Returns a long field value by type.
	 * @param type Field type.
	 */
	@Override
	public long getPositionFor(int type) {
		return this.target.getPositionFor(type);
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
		this.target.setTimeFor(type, value);
	}
	
	@Override
	public String getDisplayName() {
		return this.target.getDisplayName();
	}
	
	@Override
	public String getServerAddress() {
		return this.target.getServerAddress();
	}

	/*****
	 * Returns field value by type.
	 * @param type Field type.
	 */
	@Override
	public int getFlag(int type) {
		return this.target.getFlag(type);
	}
	
	/*****
	 * Returns a string value by type.
	 * @param type Field type.
	 */
	@Override
	public String getTextFor(int type) {
		return this.target.getTextFor(type);
	}

	@Override
	public long getTimestamp() {
		return this.target.getTimestamp();
	}
	
	@Override
	public String getId() {
		return this.target.getId();
	}

	@Override
	public boolean isConnected() {
		return this.target.isConnected();
	}

	/*****
	 * Initializes this item, resets the offset and passes the name on to the real message.
	 */
	@Override
	public void init(String data, byte[] binary, List<byte[]> chunks, int duration) {
		super.init(data, binary, chunks, duration);
		// The offset is reset after super.init, so any offset set there is discarded.
		this.offset = 0;
		this.target.setDraft(data);
	}
	
	@Override
	protected List<byte[]> getChunks() {
		return this.chunks;
	}
	
	@Override
	protected byte[] getPayload() {
		return this.data;
	}
	
	@Override
	protected void setChunks(List<byte[]> data) {
		this.chunks = data;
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
		this.target.reset();
	}
}
