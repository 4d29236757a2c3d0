/*
 * Loads contact pictures on one background thread and caches them, misses included, so repeated
 * lookups answer at once. load answers from the cache or queues a request; a request for a contact
 * that is already queued or being fetched is chained onto that request instead. The worker takes
 * requests in queue order, fetches each picture through ContactsAddressBook, caches it and calls
 * every chained callback. Until start has run, load queues nothing, and stop ends the thread,
 * drops pending requests and empties the cache.
 */
package com.seldezo.platform.addressbook;

import com.seldezo.platform.ButtonList;

import app.cache.ObjectCache;
import app.cache.RefCountedHandle;
import app.device.BackgroundTask;
import app.device.Gate;
import app.ptt.addressbook.Contact;
import app.session.BooleanHolder;
import app.session.ObjectArrayList;

public class PictureLoader {

	public PictureLoader(int cacheSize) {
		cache.setMaxSize(cacheSize);
	}

	/**
	 * Set by start and cleared by stop. The worker keeps its own copies, so a restart gets a fresh
	 * flag and gate.
	 */
	private Gate wakeSignal;
	private BooleanHolder cancelToken;
	private final ObjectArrayList queue = new ButtonList();
	/**
	 * The request being fetched, guarded by the queue lock so load can attach duplicates to it.
	 */
	private PendingRequest currentRequest;
	private final ObjectCache cache = new ObjectCache();

	public void start() {
		synchronized (this) {
			// Already running, so calling start again does nothing.
			if (cancelToken != null) {
				return;
			}
			final BooleanHolder flag = new BooleanHolder(false);
			final Gate gate = new Gate();
			cancelToken = flag;
			wakeSignal = gate;
			new BackgroundTask("Address book picture memory cache thread") {
				@Override
				protected void doWork() {
					while (!flag.isEnabled()) {
						PendingRequest r = null;
						synchronized (queue) {
							if (!queue.empty()) {
								r = (PendingRequest)queue.get(0);
								queue.remove(0);
								currentRequest = r;
							}
						}

						if (r != null) {
							boolean done;
							synchronized (queue) {
								// Skips the fetch when every requester in the chain has been
								// cancelled.
								done = r.isDone();
								if (done) {
									currentRequest = null;
								}
							}
							if (!done) {
								// Get contact address book record.
								RefCountedHandle handle = new ContactsAddressBook().getRecord(r.entry.getId());

								// If the app is exiting at this moment we will just stop the thread.
								synchronized (queue) {
									currentRequest = null;
								}
								if (handle != null) {
									// After stop, the picture is neither cached nor delivered.
									if (!flag.isEnabled()) {
										deliver(handle, r);
									}
									// Releases the reference that getRecord retained, after the
									// callbacks have run.
									handle.release();
								}
								else {
									deliver(null, r);
								}
							}
							// Keep draining the queue without waiting.
							if (!flag.isEnabled()) {
								continue;
							}
						}
						if (!flag.isEnabled()) {
							// The queue is empty, so the worker blocks until load or stop signals
							// the gate.
							gate.waitFor(Long.MAX_VALUE);
						}
						if (flag.isEnabled()) {
							break;
						}
					}
				}
			}.start();
		}

		synchronized (queue) {
			queue.reset();
		}
	}

	public void stop() {
		BooleanHolder handle = null;
		Gate gate = null;
		synchronized (this) {
			handle = cancelToken;
			gate = wakeSignal;
			cancelToken = null;
			wakeSignal = null;
			queue.reset();
			currentRequest = null;
			cache.clear();
		}

		synchronized (queue) {
			queue.reset();
		}

		if (handle != null) {
			// The flag is set before the signal, so the woken thread sees it and leaves its loop.
			handle.setEnabled(true);
		}
		if (gate != null) {
			// Wake up thread so it can terminate.
			gate.signalAll();
		}
	}

	public void setCacheSize(int size) {
		cache.setMaxSize(size);
	}

	/**
	 * async is set true only when a callback will follow. Otherwise the return value is final: a
	 * cached picture, or null for a cached miss, a null contact or a loader that has not started.
	 */
	public RefCountedHandle load(Contact contact, PictureCallback callback, Object token, BooleanHolder beforeCancelToken, BooleanHolder async) {
		async.setEnabled(false);
		Gate gate = wakeSignal;
		if ((gate != null) && (contact != null)) {
			BooleanHolder gotValue = new BooleanHolder();
			String key = contact.getIdString();
			// gotValue reports a cached entry even when that entry is null, which marks a known
			// missing picture.
			RefCountedHandle handle = cache.get(0, contact.getId(), key, gotValue);
			if ((handle != null) || gotValue.isEnabled()) {
				return handle;
			}
			async.setEnabled(true);
			PendingRequest r = new PendingRequest(contact, callback, token, beforeCancelToken);
			synchronized (queue) {
				if ((currentRequest != null) && currentRequest.matches(contact)) {
					currentRequest.append(r);
					return null;
				}
				// Searches newest first. On a match, the new request joins that chain and no
				// signal is sent, since that request is already pending.
				for (int i = queue.size() - 1; i >= 0; --i) {
					PendingRequest rr = (PendingRequest)queue.get(i);
					if (rr.matches(contact)) {
						rr.append(r);
						return null;
					}
				}
				queue.add(r);
			}
			gate.signalAll();
		}
		return null;
	}

	static private class PendingRequest {
		PendingRequest(Contact entry, PictureCallback callback, Object token, BooleanHolder cancelToken) {
			this.entry = entry;
			this.callback = callback;
			this.token = token;
			this.cancelToken = cancelToken;
		}

		private Contact entry;
		private PictureCallback callback;
		private Object token;
		private BooleanHolder cancelToken;
		private PendingRequest next;

		/**
		 * Walks the chain recursively and adds the request at its tail, so callbacks run in
		 * arrival order.
		 */
		void append(PendingRequest other) {
			if (next == null) {
				next = other;
			}
			else {
				next.append(other);
			}
		}

		/**
		 * True only when this request and every one after it carry a cancel token that is set. A
		 * request without a token is never done.
		 */
		boolean isDone() {
			if ((cancelToken != null) && cancelToken.isEnabled()) {
				return (next == null) || next.isDone();
			}
			return false;
		}

		boolean matches(Contact entry) {
			return (this.entry != null) && this.entry.sameIdAs(entry);
		}

		/**
		 * A cancelled request gets no callback but still passes the result down the chain.
		 */
		void deliver(RefCountedHandle bitmap) {
			if ((cancelToken == null) || (!cancelToken.isEnabled())) {
				if (bitmap != null) {
					if (callback != null) {
						callback.onPictureLoaded(token, entry, bitmap);
					}
				}
				else {
					if (callback != null) {
						callback.onPictureFailed(token, entry);
					}
				}
			}

			if (next != null) {
				next.deliver(bitmap);
			}
		}
	}

	// Caches the result (also a missing picture) and notifies the request chain.
	private void deliver(RefCountedHandle handle, PendingRequest r) {
		// The result is cached only while the loader is running. The chain is notified either way.
		synchronized (this) {
			if (cancelToken != null) {
				cache.put(0, r.entry.getId(), r.entry.getIdString(), handle);
			}
		}
		r.deliver(handle);
	}
}
