package app.history;

import app.core.model.history.AdminChangeMessage;
import app.core.model.history.NameMessage;
import app.dispatch.DispatchChannel;
import app.roster.ChannelWithSettings;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.session.BooleanHolder;
import app.session.Counter;
import app.session.ObjectArrayList;
import com.seldezo.client.accounts.BaseAccount;
import com.seldezo.client.core.ClientCore;
import com.seldezo.client.core.ConnectionCheckRunnable;
import com.seldezo.client.core.ListUpdateTask;
import com.seldezo.core.AppState;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.FileLock;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The signed-in account's message history: the items in time order, kept in a MessageStore (the
 * "items" table under the account's folder), with voice data in a ring buffer file and images in
 * an image disk cache beside it.
 * Item fields are read and written through their numbered slots, as the store's columns name them:
 * flag 0 status, 1 transferred, 2 retry count; position 0 status time, 1 transfer time; text 1
 * server id, 7 emergency id, 8 text.
 */
public class HistoryManager implements MessageDatabase {
	private static final int FLAG_STATUS = 0;
	private static final int FLAG_TRANSFERRED = 1;
	private static final int FLAG_RETRIES = 2;
	private static final int TEXT_SERVER_ID = 1;
	/** An image's server id is no text but its source (getDraft); its text 1 is its caption. */
	private static final int IMAGE_SOURCE = -1;
	private static final int TEXT_EMERGENCY_ID = 7;
	private static final int TEXT_BODY = 8;
	/** Size of the voice ring buffer, in bytes. */
	private static final int AUDIO_SIZE = 16 * 1024 * 1024;

	private final String id;
	private final String path;
	private final MessageStore store;
	private final ArrayList<MessageItem> items = new ArrayList<>();
	private final CopyOnWriteArraySet<ItemListener> callbacks = new CopyOnWriteArraySet<>();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Counter imageCount = new Counter();
	private RingBufferFile audio;
	private ImageDiskCache images;
	private volatile boolean loaded;
	private volatile boolean busy;
	private volatile boolean stopped;
	private volatile ClientCore.ClientListener listener;

	/**
	 * A new history item id, unique across installs: 32 hex digits, the length item ids must have.
	 */
	public static String createId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * The id for a new history item; see createId.
	 */
	public static String currentAccountId() {
		return createId();
	}

	/**
	 * A new id for a message that has no history item; see createId.
	 */
	public static String generateId() {
		return createId();
	}

	/**
	 * The history id for a new emergency item; see createId.
	 */
	public static String getDirectory() {
		return createId();
	}

	/**
	 * How many send attempts an item of the given type gets before it counts as failed; the
	 * callers compare an item's attempt count against it.
	 */
	public static int getItemLimit(int type) {
		return 3;
	}

	/**
	 * The folder that holds an account's history, ending with a separator.
	 */
	public static String getPath(String username, String network) {
		File root = new File(AppState.getAppContext().getFilesDir(), "history");
		return new File(root, BaseAccount.accountKey(username, network)).getPath() + File.separator;
	}

	/**
	 * Deletes an account's stored history: the item table, the voice data and the images.
	 */
	public static void clearHistory(String username, String network) {
		String path = getPath(username, network);
		FileLock.deleteFile(path + "db");
		FileLock.deleteFile(path + "db-journal");
		FileLock.deleteFile(path + "audio" + File.separator + "data");
		new File(path + "audio").delete();
		ImageDiskCache.clearCache(path);
		new File(path).delete();
	}

	public HistoryManager(String username, String network, MessageStore store) {
		this.id = BaseAccount.accountKey(username, network);
		this.path = getPath(username, network);
		this.store = store;
	}

	/**
	 * Opens the account's files and reads the stored items; isLoaded is true afterwards.
	 */
	public void load() {
		busy = true;
		try {
			FileLock.createDirectory(path);
			images = new ImageDiskCache(path);
			images.initCache();
			audio = new RingBufferFile(path + "audio" + File.separator, AUDIO_SIZE);
			store.deleteEntry(path);
			imageCount.setValue(0);
			ObjectArrayList stored = store.createQuery(null, null, imageCount, null, null, null, null);
			synchronized (items) {
				items.clear();
				for (Object o : stored) {
					items.add((MessageItem) o);
				}
				Collections.sort(items, MessageItem.timeComparator());
			}
			loaded = true;
		} finally {
			busy = false;
		}
	}

	/**
	 * The client side that hears of the history's changes: added (received), changed and removed
	 * items reach it as ListUpdateTask, and a new item also as ConnectionCheckRunnable (the contact's
	 * last message), each run on the client's worker.
	 */
	public void setListener(ClientCore.ClientListener listener) {
		this.listener = listener;
	}

	private void postChanges(Object[] added, Object[] changed, Object[] removed) {
		ClientCore.ClientListener l = listener;
		if (l != null) {
			l.core.runWhenReady(new ListUpdateTask(l, this, added, changed, removed));
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	/** Whether a load or a bulk delete is running. */
	public boolean isBusy() {
		return busy;
	}

	@Override
	public int getItemCount() {
		synchronized (items) {
			return items.size();
		}
	}

	/** Images stored now. */
	public int getImageCount() {
		return countOf(8);
	}

	/** Bytes of voice data stored now. */
	public long getStoreSize() {
		RingBufferFile a = audio;
		return (a == null) ? 0 : a.getDataLength();
	}

	private int countOf(int typeMask) {
		int n = 0;
		synchronized (items) {
			for (MessageItem item : items) {
				if ((item.getType() & typeMask) != 0) {
					n++;
				}
			}
		}
		return n;
	}

	// ---------------------------------------------------------------- storing

	/**
	 * Adds a new item in time order and writes it (with its voice data or images) to the store.
	 */
	@Override
	public void saveItem(MessageItem item) {
		if (item == null || stopped) {
			return;
		}
		boolean saved;
		synchronized (items) {
			saved = items.contains(item);
			if (!saved) {
				int ix = Collections.binarySearch(items, item, MessageItem.timeComparator());
				ix = ix < 0 ? -ix - 1 : ix + 1;
				// After every item of the same time (binarySearch finds any of them): items of one second stay in arrival order.
				while (ix < items.size() && items.get(ix).getTimestamp() == item.getTimestamp()) {
					ix++;
				}
				items.add(ix, item);
			}
		}
		if (saved) {
			// Saved again once complete (a sent voice message, first at its first packet): its voice data is written, its row updated.
			item.canPlay(audio, images);
			updateMessage(item);
			return;
		}
		store.bindMessage(item, audio, images);
		// ListUpdateTask posts a notification of each added item: an own item is not one (its contact's row follows it below).
		postChanges(item.isIncoming() ? new Object[] { item } : null, null, null);
		ClientCore.ClientListener l = listener;
		if (l != null) {
			l.core.runWhenReady(new ConnectionCheckRunnable(l, this, item));
		}
	}

	/** Writes an item's changed fields to the store. */
	@Override
	public void updateMessage(MessageItem message) {
		if (message != null && !stopped) {
			store.deleteMessage(message);
			postChanges(null, new Object[] { message }, null);
		}
	}

	@Override
	public void removeItem(MessageItem item) {
		if (item == null) {
			return;
		}
		ButtonList list = new ButtonList();
		list.add(item);
		deleteMessages(list, null);
	}

	@Override
	public void deleteMessages(ObjectArrayList messages, Runnable onComplete) {
		if (messages != null && !messages.isEmpty()) {
			synchronized (items) {
				items.removeAll(messages);
			}
			for (Object o : messages) {
				if (o instanceof ImageMessage && images != null) {
					images.removeEntry((ImageMessage) o);
				}
			}
			store.update(messages);
			postChanges(null, null, messages.toArray());
		}
		if (onComplete != null) {
			onComplete.run();
		}
	}

	/** Deletes the items whose type is in the mask; deleteFiles also drops the voice data. */
	@Override
	public void deleteByType(int mask, boolean deleteFiles, Runnable onComplete) {
		busy = true;
		try {
			ButtonList matching = new ButtonList();
			synchronized (items) {
				for (MessageItem item : items) {
					if ((item.getType() & mask) != 0) {
						matching.add(item);
					}
				}
			}
			deleteMessages(matching, null);
			RingBufferFile a = audio;
			if (deleteFiles && a != null && (mask & 1) != 0) {
				a.clear();
			}
		} finally {
			busy = false;
		}
		if (onComplete != null) {
			onComplete.run();
		}
	}

	@Override
	public boolean hasOlderThan(long oldestTimestampMs) {
		synchronized (items) {
			return !items.isEmpty() && items.get(0).getTimestamp() < oldestTimestampMs;
		}
	}

	@Override
	public void deleteOlderThan(long oldestTimestampMs, Runnable onComplete) {
		ButtonList old = new ButtonList();
		synchronized (items) {
			for (MessageItem item : items) {
				if (item.getTimestamp() < oldestTimestampMs) {
					old.add(item);
				}
			}
		}
		deleteMessages(old, onComplete);
	}

	@Override
	public void deleteContactHistory(Contact contact, Runnable onComplete) {
		deleteMessages(itemsOf(contact, -1), onComplete);
	}

	/**
	 * Keeps at most max items of the given types (of the contact, or of all contacts), dropping the
	 * oldest. True when some were dropped.
	 */
	@Override
	public boolean trimItems(int type, Contact contact, int max) {
		ObjectArrayList list = itemsOf(contact, type);
		int extra = list.size() - Math.max(max, 0);
		if (extra <= 0) {
			return false;
		}
		ButtonList old = new ButtonList();
		for (int i = 0; i < extra; i++) {
			old.add(list.get(i));
		}
		deleteMessages(old, null);
		return true;
	}

	/** Forgets the loaded items and empties the store. */
	@Override
	public void reset() {
		synchronized (items) {
			items.clear();
		}
		store.clear();
		ImageDiskCache.clearCache(path);
		RingBufferFile a = audio;
		if (a != null) {
			a.clear();
		}
	}

	/** The restrictions' "clear messages" command. */
	public void clearMessages() {
		reset();
	}

	@Override
	public void stop() {
		stopped = true;
		worker.shutdown();
		store.close();
		RingBufferFile a = audio;
		if (a != null) {
			a.close();
		}
	}

	// ---------------------------------------------------------------- queries

	private ButtonList itemsOf(Contact contact, int typeMask) {
		ButtonList list = new ButtonList();
		synchronized (items) {
			for (MessageItem item : items) {
				if ((item.getType() & typeMask) != 0 && (contact == null || item.matchesContact(contact))) {
					list.add(item);
				}
			}
		}
		return list;
	}

	/**
	 * A page of the contact's items of the given types, oldest first: the newest maxMessageCount
	 * after skipping offset newer ones. The length is the index of findId's item in the page, or -1.
	 */
	@Override
	public SendResult loadPage(Contact contact, int offset, int maxMessageCount, int typeMask, String findId) {
		ButtonList all = itemsOf(contact, typeMask);
		int end = Math.max(0, all.size() - Math.max(offset, 0));
		int start = (int) Math.max(0L, (long) end - Math.max(maxMessageCount, 0));
		ButtonList page = new ButtonList();
		int found = -1;
		for (int i = start; i < end; i++) {
			MessageItem item = (MessageItem) all.get(i);
			if (findId != null && item.hasId(findId)) {
				found = page.size();
			}
			page.add(item);
		}
		return new SendResult(page, found, page.size(), start == 0);
	}

	private MessageItem find(int typeMask, String name, boolean channel, String sid, Boolean incoming, int textKey) {
		if (sid == null) {
			return null;
		}
		synchronized (items) {
			for (int i = items.size() - 1; i >= 0; i--) {
				MessageItem item = items.get(i);
				if ((item.getType() & typeMask) == 0 || !sid.equals(textKey == IMAGE_SOURCE ? item.getDraft() : item.getTextFor(textKey))) {
					continue;
				}
				if (incoming != null && item.isOutgoing() != incoming) {
					continue;
				}
				if (name != null && (item.isOnline() != channel || !MessageItem.equalsNormalized(name, item.getDisplayName()))) {
					continue;
				}
				return item;
			}
		}
		return null;
	}

	/** The item with the history id, or null. */
	public MessageItem findItemById(String id) {
		if (id == null) {
			return null;
		}
		synchronized (items) {
			for (MessageItem item : items) {
				if (item.hasId(id)) {
					return item;
				}
			}
		}
		return null;
	}

	/** The item whose reference (text 6, the key MessageItem.buildKey makes) is the given one, or null. */
	public MessageItem findItemByRef(String ref) {
		return find(-1, null, false, ref, null, 6);
	}

	/** The stored voice message of the user with the message key (its server id), in that direction. */
	public MessageItem requestMessage(String user, String key, boolean incoming) {
		return find(1, user, false, key, incoming, TEXT_SERVER_ID);
	}

	/**
	 * Looks the history id up on the worker, then hands the item (null when there is none) to the
	 * task and submits it to the executor.
	 */
	public void requestWithCallback(final String historyId, final ItemTask task, final app.device.TaskExecutor executor) {
		if (task == null || executor == null) {
			return;
		}
		Runnable lookup = () -> {
			task.setItem(findItemById(historyId));
			executor.submit(task);
		};
		if (stopped) {
			lookup.run();
		} else {
			worker.execute(lookup);
		}
	}

	/** A page's image is about to be shown large: it counts as viewed from now on. */
	public void prepareItem(ImageMessage item) {
		if (item != null && !item.isActive()) {
			markPlayed(item);
		}
	}

	/**
	 * A history row shows the item: a message without a play or view step of its own (anything but
	 * voice and images) counts as read once shown, and the listeners hear of it.
	 */
	public void bindItem(MessageItem item) {
		if (item != null && !item.isActive() && (item.getType() & (1 | 8)) == 0) {
			markPlayed(item);
		}
	}

	/**
	 * The contact can be reached again: its outgoing items whose retries were stopped (retry count
	 * Integer.MAX_VALUE) get their retries back.
	 */
	public void resumeRetries(Contact contact) {
		for (Object o : itemsOf(contact, -1)) {
			MessageItem item = (MessageItem) o;
			if (!item.isOutgoing() && item.getFlag(FLAG_RETRIES) == Integer.MAX_VALUE) {
				item.setFlagFor(FLAG_RETRIES, 0);
				updateMessage(item);
			}
		}
	}

	/** Puts the items back in the send queue (status 0) and tells the listeners about each. */
	public void enqueueRetries(ObjectArrayList pending) {
		for (Object o : pending) {
			if (o instanceof MessageItem && updateStatus((MessageItem) o, 0, app.device.Clock.getBaseTime())) {
				notifyListeners((MessageItem) o);
			}
		}
	}

	/**
	 * The stored item of the channel with that sender name, type and time: a dispatch call's
	 * message that is already in the history.
	 */
	public MessageItem findItemByTag(contact.Contact channel, String senderName, int type, long timestamp) {
		synchronized (items) {
			for (MessageItem item : items) {
				if (item.getType() == type && item.getTimestamp() == timestamp && item.matchesContact(channel)) {
					ChannelUser author = item.getFile();
					if (MessageItem.equalsNormalized(senderName, author == null ? null : author.getName())) {
						return item;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Whether one more offline voice message (of the type) may be recorded for the contact: true
	 * while fewer than limit of them wait unsent (status 0); false when its offline inbox is full.
	 */
	public boolean startOfflineMessage(int type, Contact contact, int limit) {
		int n = 0;
		synchronized (items) {
			for (MessageItem item : items) {
				if ((item.getType() & type) != 0 && !item.isOutgoing() && item.getFlag(FLAG_STATUS) == 0
						&& item.matchesContact(contact)) {
					n++;
				}
			}
		}
		return n < limit;
	}

	@Override
	public ImageMessage findImage(String sid) {
		return (ImageMessage) find(8, null, false, sid, null, IMAGE_SOURCE);
	}

	@Override
	public ImageMessage findImageByDirection(String sid, boolean incoming) {
		return (ImageMessage) find(8, null, false, sid, incoming, IMAGE_SOURCE);
	}

	@Override
	public AudioMessage findUserText(String user, String sid, boolean incoming) {
		return (AudioMessage) find(4096, user, false, sid, incoming, TEXT_SERVER_ID);
	}

	@Override
	public AudioMessage findChannelText(String channel, String sid, boolean incoming) {
		return (AudioMessage) find(4096, channel, true, sid, incoming, TEXT_SERVER_ID);
	}

	@Override
	public ContactItem findUserAlert(String user, String sid, boolean incoming) {
		return (ContactItem) find(2, user, false, sid, incoming, TEXT_SERVER_ID);
	}

	@Override
	public ContactItem findChannelAlert(String channel, String sid, boolean incoming) {
		return (ContactItem) find(2, channel, true, sid, incoming, TEXT_SERVER_ID);
	}

	@Override
	public VideoMessage findUserLocation(String user, String sid, boolean incoming) {
		return (VideoMessage) find(512, user, false, sid, incoming, TEXT_SERVER_ID);
	}

	@Override
	public MessageItem findEmergencyItem(int type, String emergencyId) {
		return find(type, null, false, emergencyId, null, TEXT_EMERGENCY_ID);
	}

	// ---------------------------------------------------------------- item state

	@Override
	public boolean updateStatus(MessageItem message, int status, long time) {
		if (message == null || message.getFlag(FLAG_STATUS) == status) {
			return false;
		}
		message.setFlagFor(FLAG_STATUS, status);
		message.setPositionFor(0, time);
		updateMessage(message);
		return true;
	}

	@Override
	public void updateTransferred(MessageItem message, int transferred) {
		message.setFlagFor(FLAG_TRANSFERRED, transferred);
		message.setPositionFor(1, app.device.Clock.getBaseTime());
		updateMessage(message);
	}

	@Override
	public void updateRetry(MessageItem item, boolean increaseRetryCount) {
		if (increaseRetryCount) {
			item.setFlagFor(FLAG_RETRIES, item.getFlag(FLAG_RETRIES) + 1);
		}
		updateMessage(item);
	}

	@Override
	public void updateRetryAndTransfer(MessageItem item, boolean increaseRetryCount, int transferred) {
		if (increaseRetryCount) {
			item.setFlagFor(FLAG_RETRIES, item.getFlag(FLAG_RETRIES) + 1);
		}
		updateTransferred(item, transferred);
	}

	@Override
	public void updateImageData(ImageMessage message, byte[] thumbnail, byte[] large) {
		ImageDiskCache cache = images;
		if (cache != null) {
			cache.storeEntries(message, thumbnail, large);
		}
		updateMessage(message);
	}

	@Override
	public void updateImageUpload(ImageMessage message, String[] serverAddresses, String serverId, String contentType,
			int transferred, int status) {
		if (serverAddresses != null && serverAddresses.length > 0) {
			message.setTextFor(0, serverAddresses[0]);
		}
		// An image's server id is its source (getSource), where its uploads and downloads read it; its text 1 is
		// its caption.
		message.setDraft(serverId);
		message.setFlagFor(FLAG_TRANSFERRED, transferred);
		message.setFlagFor(FLAG_STATUS, status);
		updateMessage(message);
	}

	@Override
	public void updateImageReview(ImageMessage message, int reviewed, String reviewer, String voteId) {
		// An image keeps its review result in flag 3 and the reviewer's name in text 2 (its hash).
		message.setFlagFor(3, reviewed);
		message.setTextFor(2, reviewer);
		updateMessage(message);
	}

	@Override
	public void updateImageJson(ImageMessage message, String json) {
		message.setText(json);
		updateMessage(message);
	}

	@Override
	public void updateLocation(MessageItem message, double latitude, double longitude, String reverseGeocodedLocation,
			double accuracy, String emergencyId) {
		message.setValueFor(0, latitude);
		message.setValueFor(1, longitude);
		message.setValueFor(2, accuracy);
		message.setTextFor(TEXT_BODY, reverseGeocodedLocation);
		message.setTextFor(TEXT_EMERGENCY_ID, emergencyId);
		updateMessage(message);
	}

	/** Marks an item played or viewed and tells the listeners. */
	public void markPlayed(MessageItem item) {
		if (item == null) {
			return;
		}
		item.setPinned(true);
		updateMessage(item);
		notifyListeners(item);
	}

	@Override
	public void addCallback(ItemListener callback) {
		callbacks.add(callback);
	}

	@Override
	public void removeCallback(ItemListener callback) {
		callbacks.remove(callback);
	}

	public void notifyListeners(MessageItem item) {
		for (ItemListener l : callbacks) {
			l.onItem(item);
		}
	}

	// ---------------------------------------------------------------- data

	/**
	 * Reads an image of the item from the image cache for the callback (on the worker when async).
	 * A callback that declines, or an image not in the cache, gets onCancelled.
	 */
	public void requestImage(final ImageMessage item, final ImageCallback callback, final boolean large, boolean async) {
		if (item == null || callback == null) {
			return;
		}
		Runnable read = () -> {
			ImageDiskCache cache = images;
			if (!callback.shouldLoad(item.getId(), large)
					|| cache == null || !cache.readCacheFile(item, large, callback)) {
				callback.onCancelled(item.getId(), large);
			}
		};
		if (async && !stopped) {
			worker.execute(read);
		} else {
			read.run();
		}
	}

	/**
	 * Reads the voice data of the item (from memory while it is still pending, else from the ring
	 * buffer) and delivers it on the worker to the listener, if it still accepts the item.
	 */
	public void enqueueItemRequest(final AbstractItem item, final SendListener listener) {
		if (item == null || listener == null || stopped) {
			return;
		}
		worker.execute(() -> {
			if (!listener.accept(item)) {
				return;
			}
			List<byte[]> chunks = item.getChunks();
			byte[] data = item.getPayload();
			int packetSize = item.kind;
			if (chunks == null) {
				chunks = new ArrayList<>();
				data = readAudio(item, chunks);
				if (data == null) {
					return;
				}
				packetSize = item.kind;
			}
			listener.deliver(item, data, packetSize, chunks);
		});
	}

	/** enqueueItemRequest for each item, in order. */
	public void enqueueBatch(List<AbstractItem> batch, SendListener listener) {
		for (AbstractItem item : batch) {
			enqueueItemRequest(item, listener);
		}
	}

	/**
	 * The payload of the item's ring-buffer span, with its chunks added to the list (each stored as
	 * a header of length and kind, then the bytes); null when the span can't be read.
	 */
	private byte[] readAudio(AbstractItem item, List<byte[]> chunks) {
		RingBufferFile a = audio;
		int span = item.getSpan();
		if (a == null || item.getOffset() == 0 || span <= 0) {
			return null;
		}
		byte[] all = new byte[span];
		if (!a.read(all, item.getOffset(), span)) {
			return null;
		}
		PacketHeader header = new PacketHeader();
		byte[] payload = null;
		int at = 0;
		while (header.readFrom(all, at)) {
			at += 4;
			int length = Math.min(header.getFirstShort(), all.length - at);
			byte[] part = new byte[length];
			System.arraycopy(all, at, part, 0, length);
			at += length;
			if (payload == null) {
				payload = part;
			} else {
				item.kind = header.getSecondShort();
				chunks.add(part);
			}
		}
		return payload;
	}

	// ---------------------------------------------------------------- new items

	private static ChannelUser user(String name) {
		return name == null ? null : ChannelUser.Factory.INSTANCE.createPlain(name);
	}

	private static boolean isChannel(contact.Contact contact) {
		return contact instanceof ChannelWithSettings;
	}

	private <T extends MessageItem> T add(T item) {
		saveItem(item);
		return item;
	}

	@Override
	public AudioMessage addReceivedText(String text, Contact contact, long timestamp, long arrivalTime, String serverId,
			long recordingId, String voteId, ChannelUser author, int recipients, long newsId) {
		AudioMessage item = new AudioMessage(true, contact.getName(), isChannel(contact), voteId, timestamp, author);
		item.setKind(recipients);
		item.setTextFor(TEXT_BODY, text);
		item.setTextFor(TEXT_SERVER_ID, serverId);
		item.setPositionFor(5, arrivalTime);
		item.setNewsId(newsId);
		return add(item);
	}

	@Override
	public AudioMessage addSentText(String text, Contact contact, long timestamp, boolean live, String voteId, int recipients) {
		AudioMessage item = new AudioMessage(false, contact.getName(), isChannel(contact), voteId, timestamp, null);
		item.setKind(recipients);
		item.setTextFor(TEXT_BODY, text);
		return add(item);
	}

	@Override
	public AlertMessage addReceivedAlert(String text, Contact contact, long timestamp, String serverId, long recordingId,
			String voteId, int level, ChannelUser author, int recipients) {
		AlertMessage item = new AlertMessage(true, contact.getName(), author, text, false);
		item.setTextFor(TEXT_SERVER_ID, serverId);
		item.setLevel(level);
		item.setCount(recipients);
		return add(item);
	}

	@Override
	public AlertMessage addSentAlert(String text, Contact contact, long timestamp, boolean live, String voteId, int level,
			int recipients) {
		AlertMessage item = new AlertMessage(false, contact.getName(), null, text, false);
		item.setLevel(level);
		item.setCount(recipients);
		return add(item);
	}

	@Override
	public VideoMessage addLocation(long timestamp, boolean live, Contact contact, double latitude, double longitude,
			String reverseGeocodedLocation, double accuracy, String emergencyId) {
		VideoMessage item = new VideoMessage(timestamp, createId(), true, contact.getName(), isChannel(contact), null,
				latitude, longitude, reverseGeocodedLocation, accuracy, emergencyId);
		return add(item);
	}

	@Override
	public ImageMessage addSentImage(Contact to, String subchannel, String channelUser, byte[] small, byte[] large,
			String source, long timestamp, long timeTaken, String contentType, int downloaded, boolean live) {
		ImageMessage item = new ImageMessage(timestamp, createId(), to.getName(), user(channelUser), source);
		item.setFlagFor(FLAG_TRANSFERRED, downloaded);
		add(item);
		updateImageData(item, small, large);
		return item;
	}

	@Override
	public ImageMessage addReceivedImage(Contact from, ChannelUser author, String subchannel, String channelUser,
			String[] serverAddresses, String serverId, String source, long timeSent, long timeTaken, String contentType,
			boolean allowAddNew, BooleanHolder existed, long recordingId, int transferStatus, int reviewed,
			int downloaded, String reviewer, boolean serverIdSearch) {
		ImageMessage found = serverIdSearch ? findImage(serverId) : null;
		if (existed != null) {
			existed.setEnabled(found != null);
		}
		if (found != null || !allowAddNew) {
			return found;
		}
		ImageMessage item = new ImageMessage(true);
		item.name = from.getName();
		item.remote = isChannel(from);
		item.timestamp = timeSent;
		item.setSource(author);
		// Its server id is its source, where its download and findImage read it.
		item.setDraft(serverId);
		if (serverAddresses != null && serverAddresses.length > 0) {
			item.setTextFor(0, serverAddresses[0]);
		}
		item.setFlagFor(FLAG_STATUS, transferStatus);
		item.setFlagFor(FLAG_TRANSFERRED, downloaded);
		item.setFlagFor(3, reviewed);
		item.setTextFor(2, reviewer);
		return add(item);
	}

	@Override
	public MessageItem addContactCard(Contact contact, String displayName) {
		return add(new ContactCardMessage(contact, displayName));
	}

	@Override
	public MessageItem addCall(DispatchChannel contact, String callerName, String callerDisplayName, boolean incoming, long callId) {
		CallHistoryItem item = new CallHistoryItem(65536, contact, callerName, createId(), user(callerDisplayName),
				incoming, app.device.Clock.getBaseTime());
		// The call's id goes where messages of the call keep it (syncTime).
		item.setSyncTime(callId);
		return add(item);
	}

	@Override
	public MessageItem addDispatchCall(DispatchChannel contact, String callerName, String callerDisplayName,
			ChannelUser dispatcher, boolean incoming, long callId) {
		CallHistoryItem item = new CallHistoryItem(131072, contact, callerName, createId(), dispatcher, incoming,
				app.device.Clock.getBaseTime());
		item.setSyncTime(callId);
		return add(item);
	}

	@Override
	public void addEntry(SessionHistoryItem item) {
		saveItem(item);
	}

	@Override
	public void addRecord(CallHistoryItem item) {
		saveItem(item);
	}

	// Downloaded media (a record that a download task fetched for a contact).

	/**
	 * Stores downloaded voice as a received voice message of the contact: the set's thumbnail is
	 * the payload and its chunks the packets, written to the voice buffer with the item.
	 */
	public PendingMessage saveDownloadedAudio(MessageRecord record, ThumbnailSet set, Contact contact) {
		if (record == null || set == null || contact == null) {
			return null;
		}
		PendingMessage item = new PendingMessage(record.getTimestamp(), isChannel(contact), createId(), null, 0, 0, 0,
				null, null, contact.getName(), user(record.getSender()));
		item.init(record.getMimeType(), set.getThumbnail(), set.getChunks(), set.getChunkSize());
		return add(item);
	}

	/**
	 * Stores a downloaded image as a received image of the contact, with its thumbnail and preview
	 * in the image cache.
	 */
	public ImageMessage saveDownloadedImage(MessageRecord record, ThumbnailPair pair, Contact contact) {
		if (record == null || pair == null || contact == null) {
			return null;
		}
		ImageMessage item = new ImageMessage(true);
		item.name = contact.getName();
		item.remote = isChannel(contact);
		item.timestamp = record.getTimestamp();
		item.setSource(user(record.getSender()));
		item.setCaption(record.getCaption());
		add(item);
		updateImageData(item, pair.getThumbnail(), pair.getPreview());
		return item;
	}

	// Emergencies: a session item whose emergency id slot holds the emergency's id.

	private void addEmergency(Contact contact, ChannelUser author, boolean outgoing, String emergencyId, String historyId,
			long timestamp, boolean end, MessageItem.ConnectionState endReason) {
		// A start is the merged form; an end keeps its reason as the item's connection state.
		String id = historyId == null ? createId() : historyId;
		SessionHistoryItem item = end
				? new SessionHistoryItem(!outgoing, contact.getName(), author, null, id, timestamp, endReason)
				: new SessionHistoryItem(!outgoing, contact.getName(), author, null, id, timestamp);
		item.setTextFor(TEXT_EMERGENCY_ID, emergencyId);
		item.remote = isChannel(contact);
		saveItem(item);
	}

	@Override
	public void addEmergencyStart(Contact contact, ChannelUser author, String emergencyId, String historyId, long timestamp) {
		addEmergency(contact, author, false, emergencyId, historyId, timestamp, false, null);
	}

	@Override
	public void addLocalEmergencyStart(Contact contact, String emergencyId, String historyId, long timestamp) {
		addEmergency(contact, null, true, emergencyId, historyId, timestamp, false, null);
	}

	@Override
	public void addEmergencyEnd(Contact contact, ChannelUser author, String emergencyId, String historyId, long timestamp,
			MessageItem.ConnectionState endReason) {
		addEmergency(contact, author, false, emergencyId, historyId, timestamp, true, endReason);
	}

	@Override
	public void addLocalEmergencyEnd(Contact contact, String emergencyId, String historyId, long timestamp,
			MessageItem.ConnectionState endReason) {
		addEmergency(contact, null, true, emergencyId, historyId, timestamp, true, endReason);
	}

	// Channel events: the local form is the account's own action (outgoing, no author).

	@Override
	public void addBlockEvent(Contact contact, ChannelUser author, String user, boolean block, long duration) {
		add(new SystemMessage(true, contact.getName(), author, user, block, (int) (duration / 1000)));
	}

	@Override
	public void addLocalBlockEvent(Contact contact, String user, boolean block, long duration) {
		add(new SystemMessage(false, contact.getName(), null, user, block, (int) (duration / 1000)));
	}

	@Override
	public void addModeratorEvent(Contact contact, ChannelUser author, String user, boolean add) {
		add(new StatusMessage(true, contact.getName(), author, user, add, 0));
	}

	@Override
	public void addLocalModeratorEvent(Contact contact, String user, boolean add) {
		add(new StatusMessage(false, contact.getName(), null, user, add, 0));
	}

	@Override
	public void addAdminEvent(Contact contact, ChannelUser author, String user, boolean add) {
		add(new AdminChangeMessage(true, contact.getName(), author, user, add));
	}

	@Override
	public void addLocalAdminEvent(Contact contact, String user, boolean add) {
		add(new AdminChangeMessage(false, contact.getName(), null, user, add));
	}

	@Override
	public void addTrustedEvent(Contact contact, ChannelUser author, String user, boolean add) {
		add(new NoticeMessage(true, contact.getName(), author, user, add));
	}

	@Override
	public void addLocalTrustedEvent(Contact contact, String user, boolean add) {
		add(new NoticeMessage(false, contact.getName(), null, user, add));
	}

	@Override
	public void addMuteEvent(Contact contact, ChannelUser author, String user, boolean add, long duration) {
		MediaMessage item = new MediaMessage(true, contact.getName(), author, user);
		item.setFlagFor(3, add ? 1 : 0);
		item.setPositionFor(5, duration);
		add(item);
	}

	@Override
	public void addLocalMuteEvent(Contact contact, String user, boolean add, long duration) {
		MediaMessage item = new MediaMessage(false, contact.getName(), null, user);
		item.setFlagFor(3, add ? 1 : 0);
		item.setPositionFor(5, duration);
		add(item);
	}

	@Override
	public void addKickEvent(Contact contact, ChannelUser author, String user) {
		add(new FileMessage(true, contact.getName(), author, user));
	}

	@Override
	public void addLocalKickEvent(Contact contact, String user) {
		add(new FileMessage(false, contact.getName(), null, user));
	}

	@Override
	public void addChannelInvites(ChannelWithSettings channel, String[] names, ChannelUser invitedBy, long time) {
		add(new TextLinesMessage(true, channel.getName(), invitedBy, names, true, time));
	}

	@Override
	public void addChannelNames(ChannelWithSettings channel, String[] names) {
		add(new TextLinesMessage(true, channel.getName(), null, names, true, 0));
	}

	@Override
	public void removeChannelNames(ChannelWithSettings channel, String[] names) {
		add(new TextLinesMessage(true, channel.getName(), null, names, false, 0));
	}

	@Override
	public void addChannelRename(ChannelWithSettings channel, String name, ChannelUser renamedBy) {
		add(new NameMessage(true, channel.getName(), renamedBy, name));
	}

	@Override
	public void addLocalChannelRename(ChannelWithSettings channel, String name) {
		add(new NameMessage(false, channel.getName(), null, name));
	}
}
