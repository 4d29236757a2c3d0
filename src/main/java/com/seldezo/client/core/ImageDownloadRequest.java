/*
 * Downloads one image in up to two stages: stage 0 fetches the thumbnail and stage 1 fetches the
 * full image. Each stage has its own queue of servers, built from the same list. enqueueNext adds
 * one attempt at a time, and each connect, send or read error moves on to the next server of the
 * current stage. When a thumbnail body is accepted by the subclass's handleBody and a full image
 * is wanted, onResponse advances the stage, restarts the timer and queues the first full-image
 * server. isDone reports whether every stage still wanted has delivered a body.
 */
package com.seldezo.client.core;

import android.os.SystemClock;

import com.seldezo.core.ServerAddress;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.ImageUtils;

import app.expiry.PacketBuilder;
import app.expiry.ProtocolParser;
import app.expiry.TcpConnection;
import app.expiry.VoiceConnection;
import app.device.Clock;
import app.session.ObjectArrayList;
import app.session.StringUtils;
import org.json.JSONObject;

public abstract class ImageDownloadRequest extends BaseConnection {
	private ObjectArrayList firstQueue = new ButtonList();
	private ObjectArrayList secondQueue = new ButtonList();
	private String imageId;
	private boolean hasFirst;
	private boolean hasSecond;
	private boolean firstDone;
	private boolean secondDone;
	private int stage;
	private boolean notFound;
	private String errorMessage;
	private long startTime;
	private boolean recent;

	@SuppressWarnings("unchecked")
	public ImageDownloadRequest(ClientCore core, String[] servers, String imageId, boolean first, boolean second, long time) {
		super(core, NetworkCore.SecondaryNetworkCore.getInstance());
		this.imageId = imageId;
		hasFirst = first;
		hasSecond = second;
		// Without a thumbnail stage, the request starts straight on the full image and firstQueue
		// stays empty.
		stage = first ? 0 : 1;
		startTime = SystemClock.elapsedRealtime();
		long now = System.currentTimeMillis();
		// For example, a time stamped 5 minutes ago gives 300000 ms, which is 600000 or less, so
		// the item counts as recent. That choice drives both the wait flag and the full-image
		// timeout.
		recent = ((now - time) <= 600000); // Up to 10 minutes is "recent"
		if (servers != null) {
			ServerAddress sa = core.getAccountConfig().getServer();
			for (String s : servers) {
				if (first) {
					// Each server string inherits the primary flag and tag of the account's
					// configured server. When servers is null, both queues stay empty and
					// enqueueNext adds nothing.
					firstQueue.add(new ServerAddress(s, sa.isPrimary(), sa.getTag()));
				}
				if (second) {
					secondQueue.add(new ServerAddress(s, sa.isPrimary(), sa.getTag()));
				}
			}
		}
		enqueueNext();
	}

	// Queues an attempt with the next server of the current stage
	private boolean enqueueNext() {
		// Returns false when there is no attempt list or the stage has no servers left. Removing
		// the head of the queue means each server is tried at most once per stage.
		if (attempts == null) {
			return false;
		}
		ObjectArrayList queue = (stage == 0) ? firstQueue : secondQueue;
		if (queue.empty()) {
			return false;
		}
		Attempt attempt = new Attempt((ServerAddress)queue.get(0));
		attempts.add(attempt);
		queue.remove(0);
		return true;
	}

	@Override
	protected VoiceConnection createTransport(Attempt a) {
		return new TcpConnection();
	}

	@Override
	protected byte[] buildRequest(Attempt a) {
		if (a == null)
			return null;

		VoiceConnection c = a.transport;
		if (c == null)
			return null;

		String imageId = this.imageId;
		// Any stage other than 0 asks for the full image.
		boolean full = (stage != 0);

		final String prefix = "{\"command\":\"";
		final String suffix = "\",\"";
		final String key = "id";
		final String wait = "wait";

		StringBuilder json = new StringBuilder(prefix);
		json.append(full ? "download_image" : "download_image_thumb").append(suffix).append(key).append("\":");
		json.append(JSONObject.quote(imageId));
		// The wait flag is true only for a full image of a recent item. For example, id "abc"
		// yields {"command":"download_image","id":"abc","wait":true}.
		boolean longRequest = full && recent;
		if (longRequest) {
			json.append(",\"").append(wait).append("\":true}");
		}
		else {
			json.append(",\"").append(wait).append("\":false}");
		}
		byte[] imageRequest = StringUtils.toUtf8Bytes(json.toString());
		byte[] bytes;
		bytes = PacketBuilder.buildPacketWithOptions(false, imageRequest, authToken, c.getProtocol(), c.getStatusText(), true, host, null, null, null, null, null, null, false);

		return bytes;
	}

	@Override
	protected int getTimeout() {
		// The thumbnail gets 30 s. The full image gets 120 s when recent and 60 s otherwise.
		if (stage == 0) {
			return 30000;
		}
		else {
			return recent ? 120000 : 60000;
		}
	}

	@Override
	protected void onConnectError(Attempt a) {
		// Only the first error text is kept, so later failures on other servers do not overwrite
		// it.
		if (ImageUtils.isEmpty(errorMessage)) {
			errorMessage = "connect error";
		}
		enqueueNext();
	}

	@Override
	protected void onResponse(Attempt a) {
		ProtocolParser p = a.response;
		String error = null;
		// startTime is reset when stage 1 begins, so this figure covers only the current stage.
		int time = (int)(SystemClock.elapsedRealtime() - startTime);
		if (p != null) {
			// Type 0 carries a JSON body, anything else is image data
			if (p.getType() == 0) {
				try {
					JSONObject o = new JSONObject(p.getBodyString());
					error = o.optString("error", "");
					// Any type 0 reply leaves error non-null, even when its error field is empty,
					// so it marks the request failed below. notFound is set only for the exact
					// text "not found", ignoring case.
					notFound = error.equalsIgnoreCase("not found");
				}
				catch (Throwable ex) {
					error = "can't parse";
				}
			}
			else {
				byte[] bytes = p.getBody();
				if ((bytes == null) || (bytes.length == 0)) {
					error = "empty";
				}
				else {
					if (stage == 0) {
						firstDone = true;
						// If handleBody rejects the thumbnail, no full-image stage follows.
						// Clearing hasSecond also lets isDone return true.
						if (handleBody(false, bytes)) {
							if (hasSecond) {
								startTime = SystemClock.elapsedRealtime();
								stage++;
								if (attempts != null) {
									if (enqueueNext()) {
										// These flags are cleared only when a full-image server
										// was actually queued, so the request is not left marked
										// as ended after the thumbnail.
										failed = false;
										finished = false;
									}
								}
							}
						}
						else {
							hasSecond = false;
						}
					}
					else {
						secondDone = true;
						// The return value for the full image is not used.
						handleBody(true, bytes);
					}
				}
			}
		}
		if (error != null) {
			failed = true;
			// For example, an empty body after 1500 ms gives "empty, 1500 ms". The message is
			// stored only if no earlier error text exists.
			setErrorIfEmpty(error + ", " + time + " ms");
		}
	}

	public abstract boolean handleBody(boolean hd, byte[] data);

	@Override
	protected void onReadError(Attempt a) {
		if (ImageUtils.isEmpty(errorMessage)) {
			errorMessage = "read error";
		}
		enqueueNext();
	}

	@Override
	protected void onSendError(Attempt a) {
		if (ImageUtils.isEmpty(errorMessage)) {
			errorMessage = "send error";
		}
		enqueueNext();
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isNotFound() {
		return notFound;
	}

	/**
	 * A stage that was never requested, or was dropped after a rejected thumbnail, counts as done.
	 */
	public boolean isDone() {
		if (hasFirst) {
			if (!firstDone) {
				return false;
			}
		}
		if (hasSecond) {
			if (!secondDone) {
				return false;
			}
		}
		return true;
	}

	protected void setErrorIfEmpty(String s) {
		if (ImageUtils.isEmpty(errorMessage)) {
			errorMessage = s;
		}
	}
}
