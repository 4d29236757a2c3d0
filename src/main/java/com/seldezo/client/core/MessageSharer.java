package com.seldezo.client.core;

import com.seldezo.platform.AppGlobals;
import com.seldezo.platform.AppInfo;
import com.seldezo.platform.DeviceInfo;
import com.seldezo.platform.ImageUtils;

import app.device.BackgroundTask;
import app.device.Gate;
import app.expiry.HttpRequestClient;
import app.history.AbstractItem;
import app.history.HistoryManager;
import app.history.MessageItem;
import app.history.PendingMessage;
import app.history.QueuedMessage;
import app.roster.ChannelUser;
import app.roster.Contact;
import app.session.BooleanHolder;
import app.session.Counter;
import app.session.StringUtils;
import app.transport.api.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one share at a time on a background task. It reads audio for the chosen history items,
 * posts JSON metadata, then uploads the audio bytes. Every run ends in one of the three abstract
 * callbacks.
 */
public abstract class MessageSharer {
	
	/**
	 * Audio for one history item. size is the sum of its non-null part lengths and becomes the
	 * byte offset of the next item in the upload.
	 */
	static class AudioChunk {
		
		AbstractItem									message			= null;
		List<byte[]>									chunks			= null;
		int												size			= 0;
		
	}
	
	/**
	 * Filled by the metadata response listener. When skipUpload is set, no upload runs and url is
	 * passed to onSucceeded as the listener left it.
	 */
	static class ShareResult {
	
		String											shareId			= null;
		String											url				= null;
		boolean											skipUpload		= false;
		
	}

	/**
	 * A code of 0 means no step recorded a failure, so the caller substitutes its own negative
	 * code and text.
	 */
	static class ShareStatus {
	
		int												code			= 0;
		String											message			= null;		

	}
	
	private BackgroundTask							shareThread		= null;
	/**
	 * Woken by chunk deliveries and by stop(). Every wait loop polls it for at most 5 s and then
	 * rechecks its own condition.
	 */
	final Gate										waiter			= new Gate();

	/**
	 * Refused for admin users and while an earlier share is still running. Results arrive only
	 * through the callbacks.
	 */
	public synchronized boolean shareMessages(final ClientCore core, final String[] messages, final String title, final String description) {
		if (core.isCurrentUserAdmin()) {
			return false;
		}
		if ((this.shareThread != null) && this.shareThread.isRunning()) {
			// Can't run several threads at once
			return false;
		}
		this.shareThread = new BackgroundTask("Message share thread") {
			@Override
			protected void doWork() {
				if (messages.length == 0) {
					onFailed(-1, "empty list of messages");
					return;
				}
				
				// Ids with no history item are skipped, so fewer items than requested may be
				// shared.
				ArrayList<AbstractItem> items = new ArrayList<AbstractItem>();
				HistoryManager manager = core.getHistory();
				if (manager != null) {
					for (String messageId : messages) {
						MessageItem item = manager.findItemById(messageId);
						if ((item != null) && (item instanceof AbstractItem)) {
							items.add((AbstractItem)item);
						}
					}
				}
				if (items.isEmpty()) {
					onFailed(-1, "empty list of messages");
					return;
				}
				
				// The task's wake signal doubles as the cancel flag. Each blocking step is checked
				// for it right after returning, before its result is trusted.
				Gate gate = getWakeSignal();
				List<AudioChunk> chunks = readAudio(MessageSharer.this, core, items, gate);
				if (gate.isSignaled()) {
					// Cancelled
					onCancelled();
					return;
				}
				if (chunks == null) {
					// Failed to read audio
					onFailed(-2, "failed to read audo data");
					return;
				}
				
				JSONObject info = buildRequestJson(core, chunks, title, description);
				if (info == null) {
					// Failed to build request
					onFailed(-3, "failed to create request");
					return;
				}
			
				ShareStatus status = new ShareStatus();
				ShareResult result = sendMetadata(MessageSharer.this, core, info, gate, status);
				if (gate.isSignaled()) {
					// Cancelled
					onCancelled();
					return;
				}
				// Codes already set by sendMetadata, such as -6 for a signing error, take
				// precedence over the default -4.
				if ((result == null) || ImageUtils.isEmpty(result.shareId)) {
					// Failed to share messages
					if (status.code == 0) {
						status.code = -4;
					}
					if (ImageUtils.isEmpty(status.message)) {
						status.message = "failed to initiate sharing";
					}
					onFailed(status.code, status.message);
					return;
				}
				
				if (!result.skipUpload) {
					result.url = uploadData(MessageSharer.this, core, result.shareId, chunks, gate, status);
					if (ImageUtils.isEmpty(result.url)) {
						// Failed to upload shared messages
						if (status.code == 0) {
							status.code = -5;
						}
						if (ImageUtils.isEmpty(status.message)) {
							status.message = "failed to upload shared messages";
						}
						onFailed(status.code, status.message);
						return;
					}
				}
				
				// The reported size is the number of items that delivered audio, not a byte count.
				onSucceeded(result.url, chunks.size());
			}
		};
		this.shareThread.start();
		return false;
	}
	
	/**
	 * Wakes any waiting loop first. The task is cleared under the lock so a new share can start,
	 * and its wake signal is set so the running loops see the cancellation.
	 */
	public void stop() {
		this.waiter.signalAll();
		BackgroundTask thread = null;
		synchronized (this) {
			thread = this.shareThread;
			this.shareThread = null;
		}
		if (thread != null) {
			thread.getWakeSignal().setAndSignal();
		}
	}
	
	protected abstract void onCancelled();
	protected abstract void onFailed(int code, String message);
	protected abstract void onSucceeded(String url, int size);
	
	/**
	 * Blocks until every item has delivered or the gate is signaled. The counter starts at the
	 * item count and drops once per delivery. Returns null when no audio was collected, including
	 * for an empty list or a missing history manager.
	 */
	static List<AudioChunk> readAudio(MessageSharer sharer, ClientCore core, List<AbstractItem> messages, Gate gate) {
		ArrayList<AudioChunk> chunks = new ArrayList<AudioChunk>();
		if (!messages.isEmpty()) {
			Counter counter = new Counter(messages.size());
			ShareChunkCollector collector = new ShareChunkCollector(sharer, counter, chunks, gate);
			HistoryManager manager = core.getHistory();
			if (manager != null) {
				manager.enqueueBatch(messages, collector);
			}
			// Wait until every message has delivered its audio or the task is cancelled
			while ((counter.getValue() > 0) && !gate.isSignaled()) {
				sharer.waiter.waitFor(5000);
			}
		}
		
		return chunks.isEmpty() ? null : chunks;
	}
	
	/**
	 * "start" is each item's byte offset in the concatenated upload, and contentLength is the
	 * total. Example: item sizes 1000 and 500 give starts 0 and 1000 and a contentLength of 1500.
	 */
	static JSONObject buildRequestJson(ClientCore core, List<AudioChunk> chunks, String title, String description) {
		JSONObject info = new JSONObject();
		try {
			String user = core.getOwnUsername();
			
			int offset = 0;
			JSONArray messages = new JSONArray();
			for (int i = 0; i < chunks.size(); ++i) {
				AudioChunk chunk = chunks.get(i);
				
				JSONObject message = new JSONObject();
				String from = "";
				String to = "";
				String toChannel = null;
				// Items that are neither pending nor queued messages keep empty from and to
				// values.
				if (chunk.message instanceof PendingMessage) {
					PendingMessage item = (PendingMessage)chunk.message;
					if (!item.isChannel()) {
						// From a contact to the current user
						from = getContactName(item.getPeerName(), false);
						to = user;
					} else {
						// From a channel member to the channel
						ChannelUser file = item.getFile();
						if (file != null) {
							from = file.getName();
						} else {
							from = null;
						}
						toChannel = getContactName(item.getPeerName(), true);
					}
				} else if (chunk.message instanceof QueuedMessage) {
					QueuedMessage item = (QueuedMessage)chunk.message;
					if (item.isChannel()) {
						// From the current user to a channel
						from = user;
						toChannel = getContactName(item.getPeerName(), true);
					} else {
						// From the current user to a contact
						from = user;
						to = getContactName(item.getPeerName(), false);
					}
				}
				
				message.put("from", from);
				// Only one of "to" or "toChannel" is written, depending on whether the peer is a
				// channel.
				message.put(toChannel == null ? "to" : "toChannel", toChannel == null ? to : toChannel);
				message.put("format", chunk.message.getKey());
				message.put("start", offset);
				message.put("duration", chunk.message.getDuration());
				message.put("date", chunk.message.getTimestamp() / 1000);
				
				messages.put(message);
				offset += chunk.size;
			}
		
			info.put("user", user);
			info.put("contentLength", offset);
			info.put("title", (title == null) ? "" : title);
			info.put("description", (description == null) ? "" : description);
			info.put("app", DeviceInfo.getPlatformName() + " " + AppInfo.getVersionName());
			info.put("language", DeviceInfo.getLanguage2());
			info.put("messages", messages);
			
			return info;
		} catch (JSONException t) {
			return null;
		}
	}
	
	/**
	 * Falls back to the given name when there is no client or no matching contact.
	 */
	private static String getContactName(String name, boolean isChannel) {
		String result = name;
		ClientCore client = AppGlobals.getClient();
		if (client != null) {
			Contact contact = null;
			if (isChannel) {
				contact = client.getContacts().findContactByName(result);
			} else {
				contact = client.getContacts().removeContact(result);
			}
			if (contact != null) {
				result = contact.getName();
			}
		}
		return result;
	}

	/**
	 * The signature covers exactly the UTF-8 body bytes that are sent, so the body must not be
	 * rebuilt after signing. A signing failure returns null with code -6. On cancellation the
	 * partly filled result is returned, so the caller checks the gate first.
	 */
	static ShareResult sendMetadata(MessageSharer sharer, final ClientCore core, JSONObject info, Gate gate, ShareStatus status) {
		ShareResult result = new ShareResult();
		
		final BooleanHolder finished = new BooleanHolder(false);
		HttpRequestClient client = new HttpRequestClient();
		Session session = ClientCore.getSigningKey();
		byte[] data = StringUtils.toUtf8Bytes(info.toString());
		if ((session != null) && session.isOpen()) {
			try {
				client.updateSession("Sign", session.getDigester().digestHex(data));
			} catch (Exception t) {
				String error = "can't sign share request (" + t.getClass().getName() + "; " + t.getMessage() + ")";
				status.code = -6;
				status.message = error;
				return null;
			}
		}
		
		client.setListener(new CreateChannelCallback(sharer, result, status, finished));
		client.sendMessage("http://share.example/share/meta", data, "application/json", core.getCurrentRoster().getSessionKey() + "/" + DeviceInfo.getPlatformName(), true, true, null);
		
		// Wait for the response or cancellation
		while (!finished.isEnabled() && !gate.isSignaled()) {
			sharer.waiter.waitFor(5000);
		}
		return result;
	}
	
	/**
	 * Only the share id is signed, not the audio. Parts are sent in item order so they match the
	 * "start" offsets in the metadata. Returns null on a signing failure, on cancellation, or when
	 * the listener sets no url.
	 */
	static String uploadData(MessageSharer sharer, final ClientCore core, String id, List<AudioChunk> chunks, Gate gate, ShareStatus status) {
		final String[] url = new String[] { null };

		final BooleanHolder finished = new BooleanHolder(false);
		HttpRequestClient client = new HttpRequestClient();
		Session session = ClientCore.getSigningKey();
		if ((session != null) && session.isOpen()) {
			try {
				client.updateSession("Sign", session.getDigester().digestHex(id.getBytes("UTF-8")));
			} catch (Exception t) {
				String error = "can't sign share data (" + t.getClass().getName() + "; " + t.getMessage() + ")";
				status.code = -6;
				status.message = error;
				return null;
			}
		}
		
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		for (int i = 0; i < chunks.size(); ++i) {
			list.addAll(chunks.get(i).chunks);
		}

		client.setListener(new UrlCallback(sharer, url, status, finished));
		client.sendBatch("http://share.example/share/upload/" + id, list, "application/octet-stream", core.getCurrentRoster().getSessionKey() + "/" + DeviceInfo.getPlatformName(), true, true, null);
		
		// Wait for the response or cancellation
		while (!finished.isEnabled() && !gate.isSignaled()) {
			sharer.waiter.waitFor(5000);
		}
		return url[0];
	}

}
