package app.cache;

import app.contacts.avatar.ContactRecord;
import app.device.Clock;
import app.device.Gate;
import app.device.Storage;
import app.expiry.HttpClient;
import app.expiry.HttpRequestClient;
import app.session.BooleanHolder;
import app.session.ObjectArrayList;

import com.seldezo.client.core.LogKt;
import com.seldezo.core.AudioUtils;
import com.seldezo.core.Action;
import com.seldezo.platform.BitmapHolder;
import com.seldezo.platform.ButtonList;
import com.seldezo.platform.StringUtils;
import com.seldezo.platform.TimerManager;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * Disk and memory cache of profile pictures.
 */
public class PictureCache implements MessageSender {
	/**
	 * Creates a new picture cache
	 * @param maxCacheCountHint - maximum number of pictures on disk
	 * @param maxSizeLimit - size of the memory cache
	 * @param threadLimitHint - maximum number of worker threads
	 */
	public PictureCache(int maxCacheCountHint, int maxSizeLimit, int threadLimitHint, boolean preferHiResavatars) {
		// Zero or negative hints fall back to 50 pictures and 4 workers.
		maxCacheCount = maxCacheCountHint > 0 ? maxCacheCountHint : 50;
		threadLimit = threadLimitHint > 0 ? threadLimitHint : 4;
		preferLargeAvatars = preferHiResavatars;
		memoryCache = new ObjectCache(maxSizeLimit);
	}

	/**
	 * Returns a cached picture or queues a request to load it from the disk or download it
	 */
	@Override
	public RefCountedHandle sendMessage(String path, String id, int contactType, long contactTime, String defaultPath, ImageListener listener, Object listenerTag, BooleanHolder cancelToken) {
		if (StringUtils.isEmpty(path)) {
			if (listener != null) {
				listener.onNoImage(listenerTag, contactType, path);
			}
			return null;
		}

		// search the memory cache first
		String contactHash = ContactBase.combineKeys(path, id);
		RefCountedHandle image = memoryCache.get(contactType, contactTime, contactHash, null);
		if (image != null) {
			return image;
		}
		// A memory hit is returned even without a listener, but a miss with no listener queues
		// nothing.
		if (listener == null) {
			return null;
		}
		// Without a default path nothing is queued and the listener hears at once that there is no
		// image.
		if (!StringUtils.isEmpty(defaultPath)) {
			synchronized (lock) {
				// memory cache miss: the disk cache must be running
				if (diskCache == null || this.cancelToken == null || this.cancelToken.isEnabled()) {
					listener.onNoImage(listenerTag, contactType, path);
					return null;
				}

				ContactImageTask pictureRequest = new ContactImageTask(path, contactHash, contactType, contactTime, defaultPath, listener, listenerTag, cancelToken);
				// Requests for the same picture are found by equality, so at most one entry per
				// picture is pending.
				int index = pendingRequests.indexOf(pictureRequest);
				if (index < 0) {
					// begin processing with the first request
					boolean firstRequest = pendingRequests.isEmpty();
					pendingRequests.add(pictureRequest);
					if (firstRequest) {
						// Only the first request posts a runner; later ones wake the runner
						// already waiting on the lock.
						final Storage ds = diskCache;
						final BooleanHolder token = this.cancelToken;
						postTask(() -> runRequests(ds, token), "run profile picture requests");
					} else {
						try {
							lock.notifyAll();
						} catch (Throwable e) {
						}
					}
				} else {
					// there is already a request for the same picture
					ContactImageTask existingRequest = pendingRequests.get(index);
					// A finished request would be removed by the runner without serving the new
					// listener, so it is replaced instead of extended.
					if (existingRequest.isReady()) {
						// replace a finished request with the new one
						existingRequest.cancel();
						pendingRequests.set(index, pictureRequest);
					} else {
						// otherwise attach the new request to the existing one
						pendingRequests.get(index).append(pictureRequest);
					}
				}
			}
			return null;
		}

		listener.onNoImage(listenerTag, contactType, path);
		return null;
	}

	@Override
	public RefCountedHandle sendRequest(ContactRecord record, String email, ImageListener imageListener, Object listenerTag, BooleanHolder cancelToken) {
		String contactName = null;
		int info = -1;

		if (record != null) {
			contactName = record.getName();
			info = record.isDeleted() ? 1 : 0;
			if (!record.isSaved()) {
				// The record name serves as the path, the email as the id, and the deleted flag as
				// type 1 or 0.
				return sendMessage(contactName, email, info, record.getSyncTime(), preferLargeAvatars ? record.getEmail() : record.getAvatarUrl(), imageListener, listenerTag, cancelToken);
			}
		}
		if (imageListener != null) {
			imageListener.onNoImage(listenerTag, info, contactName);
		}
		return null;
	}

	/**
	 * Drops a cached picture whose time differs from the given one
	 */
	@Override
	public void sendAck(String path, String id, int contactType, long contactTime) {
		// Only types 0 and 1 are ever indexed, so other types have nothing to drop.
		if (StringUtils.isEmpty(path) || (contactType != 0 && contactType != 1)) {
			return;
		}
		String contactHash = ContactBase.combineKeys(path, id);
		memoryCache.removeOutdated(contactType, contactTime, contactHash);
		FileRecord entry = null;
		Storage diskCache1 = null;
		synchronized (lock) {
			if (diskCache == null || cancelToken == null || cancelToken.isEnabled()) {
				return;
			}
			diskCache1 = diskCache;
			FileRecord lookup = FileRecord.obtain(contactType, contactHash);
			int index = nameIndex.binarySearch(FileRecord.createNameComparator(), lookup);
			// The search may return an insertion point, so a match is confirmed by comparing
			// names.
			if (index >= 0 && index < nameIndex.size() && FileRecord.createNameComparator().compare(nameIndex.get(index), lookup) == 0) {
				entry = (FileRecord) nameIndex.get(index);
				// A file with the same time is kept.
				if (entry.getTime() == contactTime) {
					entry = null;
				} else {
					nameIndex.remove(index);
					FileRecord temp = (FileRecord) AudioUtils.removeSortedMatch(FileRecord.createSizeComparator(), timeIndex, entry);
					if (temp != entry) {
						LogKt.logWarning("(PICTURE) Picture cache failed to remove deleted picture reference");
					}
				}
			}
			FileRecord.recycleIfEmpty(lookup);
		}
		if (diskCache1 != null && entry != null) {
			// The file is deleted outside the lock, using the storage captured under it.
			if (!diskCache1.deleteFile(entry.getFilename())) {
				LogKt.logWarning("(PICTURE) Picture cache failed to remove deleted picture file");
			}
		}
	}

	/**
	 * Sets the maximum size of the memory cache
	 */
	@Override
	public void cancel(int size) {
		memoryCache.setMaxSize(size);
	}

	/**
	 * Caches picture data in memory and queues it to be written to the disk
	 */
	@Override
	public void sendBinary(String path, String id, int contactType, long contactTime, byte[] data) {
		// A zero time is rejected because fetchPicture treats 0 as "use the cached time".
		if (StringUtils.isEmpty(path) || contactTime <= 0 || data == null) {
			return;
		}
		// Any nonzero type is stored as 1, since only types 0 and 1 are indexed.
		if (contactType != 0) {
			contactType = 1;
		}

		Storage ds;
		BooleanHolder token;
		synchronized (lock) {
			if (diskCache == null || cancelToken == null || cancelToken.isEnabled()) {
				return;
			}
			ds = diskCache;
			token = cancelToken;
		}

		BitmapHolder avatar = new BitmapHolder(data);
		if (!avatar.isAvailable()) {
			return;
		}
		String contactHash = ContactBase.combineKeys(path, id);
		RefCountedHandle handle = new RefCountedHandle(avatar, "disk " + contactType + " " + path, contactTime);
		// The handle is retained across the put and released afterwards, leaving the memory cache
		// its own reference.
		handle.retain();
		memoryCache.put(contactType, contactTime, contactHash, handle);
		handle.release();

		synchronized (lock) {
			// If the cache was stopped or restarted between the two locked sections, the disk
			// write is skipped while the memory copy stays.
			if (diskCache != ds) {
				return;
			}
			// queue the picture to be written to the disk
			ContactImageTask pictureRequest = new ContactImageTask(path, contactHash, contactType, contactTime, data);
			// begin processing with the first request
			boolean firstRequest = pendingRequests.isEmpty();
			pendingRequests.add(pictureRequest);
			if (firstRequest) {
				postTask(() -> runRequests(ds, token), "run profile picture requests");
			} else {
				try {
					lock.notifyAll();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Removes a picture from the memory and disk caches
	 */
	@Override
	public void sendStatus(String path, String id, int contactType) {
		if (StringUtils.isEmpty(path) || (contactType != 0 && contactType != 1)) {
			return;
		}
		String contactHash = ContactBase.combineKeys(path, id);
		memoryCache.remove(contactType, contactHash);
		FileRecord entry = null;
		Storage diskCache1 = null;
		synchronized (lock) {
			if (diskCache == null || cancelToken == null || cancelToken.isEnabled()) {
				return;
			}
			diskCache1 = diskCache;
			FileRecord lookup = FileRecord.obtain(contactType, contactHash);
			int index = nameIndex.binarySearch(FileRecord.createNameComparator(), lookup);
			if (index >= 0 && index < nameIndex.size() && FileRecord.createNameComparator().compare(nameIndex.get(index), lookup) == 0) {
				entry = (FileRecord) nameIndex.get(index);
				nameIndex.remove(index);
				FileRecord temp = (FileRecord) AudioUtils.removeSortedMatch(FileRecord.createSizeComparator(), timeIndex, entry);
				if (temp != entry) {
					LogKt.logWarning("(PICTURE) Picture cache failed to remove deleted picture reference");
				}
			}
			FileRecord.recycleIfEmpty(lookup);
		}
		if (entry != null) {
			if (!diskCache1.deleteFile(entry.getFilename())) {
				LogKt.logWarning("(PICTURE) Picture cache failed to remove deleted picture file");
			}
		}
	}

	/**
	 * Stops the disk cache and cancels all pending requests
	 */
	public void stop() {
		Storage diskCache1;
		BooleanHolder cancelToken1;
		synchronized (lock) {
			diskCache1 = diskCache;
			cancelToken1 = cancelToken;
			// The state is cleared under the lock, which makes a running loop see a different
			// storage and exit.
			diskCache = null;
			cancelToken = null;
			ready = false;
			timeIndex.reset();
			nameIndex.reset();
		}
		if (cancelToken1 != null) {
			// The token is set before the storage closes, so workers and the loading loop break
			// out.
			cancelToken1.setEnabled(true);
		}
		if (diskCache1 != null) {
			diskCache1.close();
		}
		cancelPendingRequests();
		memoryCache.clear();
		// Adding zero only wakes any thread waiting on the lock.
		adjustActiveCount(0);
	}

	@Override
	public boolean isRunning() {
		synchronized (lock) {
			return diskCache != null;
		}
	}

	/**
	 * Starts the disk cache on the given storage unless it is already running
	 */
	public void start(Storage storage) {
		if (!storage.isAvailable()) {
			return;
		}
		synchronized (lock) {
			if (diskCache != null) {
				return;
			}
			diskCache = storage;
			cancelToken = new BooleanHolder(false);
			timeIndex.reset();
			nameIndex.reset();
		}
		// Requests queued before this start are cancelled rather than run against the new storage.
		cancelPendingRequests();
	}

	/**
	 * Clears the memory cache
	 */
	@Override
	public void shutdown() {
		memoryCache.clear();
	}

	/**
	 * Cancels all pending requests for contact pictures
	 */
	private void cancelPendingRequests() {
		ArrayList<ContactImageTask> pendingRequests1 = null;
		synchronized (lock) {
			if (pendingRequests.isEmpty()) {
				return;
			}
			// The list is copied and cleared under the lock, and the cancellation runs as a posted
			// task outside it.
			pendingRequests1 = new ArrayList<ContactImageTask>(pendingRequests);
			pendingRequests.clear();
		}
		postTask(new TaskList(pendingRequests1), "cancel pending picture requests");
	}

	/**
	 * The main disk cache processing loop; loads the cache index on first use, then starts workers for pending requests and notifies the listeners of
	 * completed ones until there is nothing left to do or the cache is stopped
	 */
	private void runRequests(Storage diskCache1, BooleanHolder cancelToken1) {
		// requests that are done and wait for their listeners to be notified
		ArrayList<ContactImageTask> completedCompacts = new ArrayList<ContactImageTask>();

		// see if we have to initialize the cache first
		if (!ready) {
			ButtonList newTimeIndex = new ButtonList();
			ButtonList newNameIndex = new ButtonList();
			// local copy of the maximum number of pictures
			int maxCacheCount = this.maxCacheCount;

			diskCache1.open();
			String[] files = diskCache1.listFiles();
			if (files != null) {
				// first load the list of files as-is
				ArrayList<FileRecord> fileList = new ArrayList<FileRecord>();
				for (String filename : files) {
					// first check if it looks like a proper file name
					FileRecord fi = null;
					// Names must follow 64 hex chars, '-', a one-digit type, '-', picture time,
					// '-', access time. For example, with a 10-digit picture time the third '-'
					// sits at index 77, giving pictureTimeLen 77 - 66 - 1 = 10, and the access
					// time runs from index 78 to the end.
					if (filename != null && (filename.length() > (64 + 2) && filename.charAt(64) == '-' && filename.charAt(64 + 2) == '-')) {
						// this should be a name of the following scheme:
						// NNNN...NNNN-M-XXXXXXXXXX-YYYYYYYYYY
						// where N is the 64 character name,
						// M is the type,
						// X is the picture time,
						// Y is the access time
						int pos = StringsKt.indexOf(filename, '-', 64 + 2 + 1, false);
						// indexOf returns -1 when there is no third '-', so only a position past
						// index 66 yields a usable split.
						if (pos > 64 + 2) {
							int pictureTimeLen = pos - (64 + 2) - 1;
							int accessTimeLen = filename.length() - pos - 1;
							// both numbers have at least 10 digits
							if (pictureTimeLen >= 10 && accessTimeLen >= 10) {
								if (app.session.StringUtils.isHex(filename, 0, 64)) {
									try {
										int type = app.session.StringUtils.parseIntRange(filename, 64 + 1, 1, 10);
										if (type == 0 || type == 1) {
											long pictureTime = app.session.StringUtils.parseLongRange(filename, 64 + 2 + 1, pictureTimeLen, 10);
											long accessTime = app.session.StringUtils.parseLongRange(filename, pos + 1, accessTimeLen, 10);
											fi = new FileRecord(type, null, accessTime, pictureTime, filename);
											// Entries found on the disk are marked dirty, so
											// loadFromDisk deletes them when they fail to decode
											// rather than just completing the request.
											FileRecord.setDirty(fi, true);
										}
									} catch (Throwable ex) {
										fi = null;
									}
								}
							}
						}
					}
					if (fi != null) {
						long realSize = diskCache1.getFileSize(filename);
						// Empty or unreadable files are deleted instead of being indexed.
						if (realSize > 0) {
							fileList.add(fi);
						} else {
							diskCache1.deleteFile(filename);
						}
					} else {
						// remove garbage and temporary files from this cache
						if (diskCache1.isPersistent() || filename.startsWith("tmp-")) {
							diskCache1.deleteFile(filename);
						}
					}
				}

				// sort all valid files and then add them to the cache
				Iterator<FileRecord> iterator = fileList.iterator();
				while (true) {
					if (!iterator.hasNext()) {
						LogKt.logVerbose("(PICTURE) Profile picture cache is ready with " + newTimeIndex.size() + "/" + newNameIndex.size() + " items");
						break;
					}
					FileRecord fi = iterator.next();
					// allow quickly shutting down a cache in the middle of the loading process
					if (cancelToken1.isEnabled()) {
						break;
					}
					// keep one file per name, preferring the newest picture
					int pos = newNameIndex.binarySearch(FileRecord.createNameComparator(), fi);
					// The search result is used as an insertion point, so it must lie within
					// 0..size; any other value drops the file instead of corrupting the index.
					if (pos >= 0 && pos <= newNameIndex.size()) {
						if (pos == newNameIndex.size() || FileRecord.createNameComparator().compare(fi, newNameIndex.get(pos)) != 0) {
							// this is a new name
							newNameIndex.insertAt(fi, pos);
							int pos2 = newTimeIndex.binarySearch(FileRecord.createSizeComparator(), fi);
							newTimeIndex.insertAt(fi, pos2);
							// Over the limit, the entry at index 0 of the time index is evicted,
							// which may be the file just added if it is the eldest.
							if (newNameIndex.size() > maxCacheCount) {
								FileRecord temp = (FileRecord) newTimeIndex.get(0);
								newTimeIndex.remove(0);
								FileRecord temp2 = (FileRecord) AudioUtils.removeSortedMatch(FileRecord.createNameComparator(), newNameIndex, temp);
								if (temp2 != temp) {
									LogKt.logWarning("(PICTURE) Picture cache failed to remove an excess picture");
								} else {
									LogKt.logVerbose("(PICTURE) Removing an excess cached profile picture " + temp.getFilename());
								}
								diskCache1.deleteFile(temp.getFilename());
							}
						} else if (fi.getTime() > ((FileRecord) newNameIndex.get(pos)).getTime()) {
							// this is a newer picture, drop the older one
							FileRecord temp = (FileRecord) newNameIndex.get(pos);
							diskCache1.deleteFile(temp.getFilename());
							if (AudioUtils.removeSortedMatch(FileRecord.createSizeComparator(), newTimeIndex, temp) != temp) {
								LogKt.logWarning("(PICTURE) Picture cache failed to remove a stuck picture");
							} else {
								LogKt.logVerbose("(PICTURE) Removing a stuck cached profile picture " + temp.getFilename());
							}
							newNameIndex.set(pos, fi);
							pos = newTimeIndex.binarySearch(FileRecord.createSizeComparator(), fi);
							newTimeIndex.insertAt(fi, pos);
						} else {
							// this seems to be a stale file, let's just drop it
							diskCache1.deleteFile(fi.getFilename());
						}
					} else {
						LogKt.logWarning("(PICTURE) Picture cache lower bound error (" + pos + "/" + newNameIndex.size() + ")");
						diskCache1.deleteFile(fi.getFilename());
					}
				}
			}

			// the cache is now ready for use, move new data to our lists
			synchronized (lock) {
				// The cache was stopped or restarted while loading, so the new index is discarded
				// and ready stays false.
				if (diskCache1 != diskCache) {
					return;
				}

				if (!ready) {
					ready = true;
					timeIndex.appendAll(newTimeIndex);
					nameIndex.appendAll(newNameIndex);
				}
			}
		}

		// the main processing loop: start workers for pending requests, collect completed ones and notify their listeners, then wait for changes
		for (;;) {
			synchronized (lock) {
				// the cache was stopped or restarted
				if (diskCache1 != diskCache || cancelToken1.isEnabled()) {
					return;
				}
				// there are no pending requests: we can just stop running
				if (pendingRequests.isEmpty()) {
					// Exiting with an empty list keeps the rule that sendMessage and sendBinary
					// post a new runner only when the list goes from empty to non-empty.
					return;
				}
				// look for completed requests
				int pos = 0;
				while (pos < pendingRequests.size()) {
					ContactImageTask pictureRequest = pendingRequests.get(pos);
					ContactImageTask.State state = pictureRequest.getState();
					// Removing at pos shifts the next request into pos, so the loop continues
					// without advancing.
					if (pictureRequest.isReady() || state == ContactImageTask.State.COMPLETE) {
						pendingRequests.remove(pos);
						completedCompacts.add(pictureRequest);
						continue;
					}
					// The state is set to WORKING under the lock before posting, so one request
					// never gets two workers; the same slot is then examined again and either
					// advances or is collected if already complete.
					if (state != ContactImageTask.State.WORKING && activeCount < threadLimit) {
						pictureRequest.setState(ContactImageTask.State.WORKING);
						++activeCount;
						postTask(() -> fetchPicture(pictureRequest, diskCache1, cancelToken1), "get profile picture");
						// look at the same request again
						continue;
					}
					pos++;
				}
				// wait until something changes
				if (!cancelToken1.isEnabled() && !pendingRequests.isEmpty() && completedCompacts.isEmpty()) {
					// Woken by new requests and by adjustActiveCount after every worker finishes.
					lock.waitFor(Long.MAX_VALUE);
				}
			}
			// notify results of downloading
			for (ContactImageTask pictureRequest : completedCompacts) {
				pictureRequest.complete();
			}
			completedCompacts.clear();

			if (cancelToken1.isEnabled()) {
				completedCompacts.clear();
				break;
			}
		}
	}

	/**
	 * Worker for a single request: stores picture data, loads a cached picture from the disk or downloads it
	 */
	public void fetchPicture(ContactImageTask task, Storage diskCache1, BooleanHolder cancelToken1) {
		boolean upToDate;
		FileRecord fi;
		synchronized (lock) {
			// The task itself serves as the search key for the name comparator.
			int index = nameIndex.binarySearch(FileRecord.createNameComparator(), task);
			upToDate = false;
			if (index >= 0 && index < nameIndex.size() && FileRecord.createNameComparator().compare(nameIndex.get(index), task) == 0) {
				fi = (FileRecord) nameIndex.get(index);
				if (task.getSaveData() == null) {
					// A time of 0 accepts whatever version is on the disk.
					if (task.getTime() == 0L) {
						task.setTime(fi.getTime());
					}
					if (fi.getTime() == task.getTime()) {
						upToDate = true;
					}
				}
				// Incoming data or a different time makes the indexed file obsolete; it leaves
				// both indexes under the lock and is deleted outside it.
				if (!upToDate) {
					nameIndex.remove(index);
					if (AudioUtils.removeSortedMatch(FileRecord.createSizeComparator(), timeIndex, fi) != fi) {
						LogKt.logWarning("(PICTURE) Picture cache failed to remove obsolete picture reference");
					}
				}
			} else {
				fi = null;
			}
		}
		if (fi != null && !upToDate && !diskCache1.deleteFile(fi.getFilename())) {
			LogKt.logWarning("(PICTURE) Picture cache failed to remove obsolete picture file");
		}
		byte[] data = task.getSaveData();
		if (data != null) {
			// the picture data came with the request: just write it
			long now = Clock.getBaseTime() / 1000L;
			String filename = FileRecord.buildKey(task.getContactType(), now, task.getTime(), task.getContactHash());
			if (fi == null) {
				fi = new FileRecord(task.getContactType(), task.getContactName(), now, task.getTime(), filename);
			} else {
				fi.reset(now, task.getTime(), filename);
			}
			saveToDisk(fi, data, null, diskCache1, cancelToken1);
			task.setState(ContactImageTask.State.COMPLETE);
			adjustActiveCount(-1);
		} else if (upToDate) {
			// load the picture from the disk and update its access time
			if (loadFromDisk(fi, task, diskCache1) || !fi.isDirty()) {
				long now = Clock.getBaseTime() / 1000L;
				String filename = FileRecord.buildKey(task.getContactType(), now, task.getTime(), task.getContactHash());
				// The access time is part of the file name, so refreshing it means a rename;
				// nothing is done within the same second.
				if (now != fi.getSize()) {
					if (diskCache1.renameFile(fi.getFilename(), filename)) {
						synchronized (lock) {
							// The entry is removed before its access time changes and reinserted
							// afterwards, because changing the sort key in place would break the
							// time index order.
							if (AudioUtils.removeSortedMatch(FileRecord.createSizeComparator(), timeIndex, fi) != null) {
								fi.setSize(now);
								timeIndex.insertAt(fi, timeIndex.binarySearch(FileRecord.createSizeComparator(), fi));
							} else {
								LogKt.logWarning("(PICTURE) Picture cache failed to remove obsolete entry" + task.getContactName());
							}
							fi.setFilename(filename);
						}
					} else {
						LogKt.logWarning("(PICTURE) Picture cache failed to rename " + fi.getFilename() + " to " + filename);
					}
				}
			}
			adjustActiveCount(-1);
		} else {
			// download the picture
			String url = task.getHistoryId();
			if (StringUtils.isEmpty(url)) {
				task.setState(ContactImageTask.State.COMPLETE);
				adjustActiveCount(-1);
			} else {
				HttpClient.Response response = new HttpRequestClient().download(url, null, true, true, null);
				if (response.success) {
					long now = Clock.getBaseTime() / 1000L;
					String filename = FileRecord.buildKey(task.getContactType(), now, task.getTime(), task.getContactHash());
					if (fi == null) {
						fi = new FileRecord(task.getContactType(), task.getContactName(), now, task.getTime(), filename);
					} else {
						fi.reset(now, task.getTime(), filename);
					}
					// After a successful save the picture is decoded from the written file, which
					// puts it into the memory cache and onto the request.
					if (saveToDisk(fi, response.data, null, diskCache1, cancelToken1)) {
						loadFromDisk(fi, task, diskCache1);
					} else {
						task.setState(ContactImageTask.State.COMPLETE);
					}
				} else {
					LogKt.logWarning("(PICTURE) Failed to download a picture for [" + task.getContactName() + "] at " + url + ", " + response.status + " / " + response.error);
					task.setState(ContactImageTask.State.COMPLETE);
				}
				// Every branch decrements the active count exactly once, balancing the increment
				// made by the runner.
				adjustActiveCount(-1);
			}
		}
	}

	/**
	 * Loads a picture from the disk into the memory cache
	 */
	private boolean loadFromDisk(FileRecord fi, ContactImageTask contact, Storage diskCache1) {
		String tempFileName = diskCache1.resolvePath(fi.getFilename());
		BitmapHolder avatar = new BitmapHolder(tempFileName);
		if (!avatar.isAvailable()) {
			avatar.update();
			if (fi.isDirty()) {
				synchronized (lock) {
					AudioUtils.removeSortedMatch(FileRecord.createNameComparator(), nameIndex, fi);
					AudioUtils.removeSortedMatch(FileRecord.createSizeComparator(), timeIndex, fi);
				}
				diskCache1.deleteFile(fi.getFilename());
				contact.setState(ContactImageTask.State.IDLE);
			} else {
				contact.setState(ContactImageTask.State.COMPLETE);
			}
			return false;
		}
		RefCountedHandle diskObject = new RefCountedHandle(avatar, "disk " + contact.getContactType() + " " + contact.getContactName(), contact.getTime());
		diskObject.retain();
		memoryCache.put(contact.getContactType(), contact.getTime(), contact.getContactHash(), diskObject);
		contact.setImage(diskObject);
		// release own reference, the memory cache and the request hold it now
		diskObject.release();
		contact.setState(ContactImageTask.State.COMPLETE);
		return true;
	}

	/**
	 * A local helper, adds new action to the task dispatcher
	 */
	private void postTask(Action task, String traceName) {
		TimerManager.getInstance().execute(task, traceName);
	}

	/**
	 * Writes picture data to the disk and adds it to the index; if writing fails, drops the eldest half of the cached pictures and tries once more;
	 * stops the cache if it still fails
	 */
	private boolean saveToDisk(FileRecord fi, byte[] data, byte[][] chunks, Storage diskCache1, BooleanHolder cancelToken1) {
		// write to a temporary file first and rename it afterwards
		String tempFileName = "tmp-" + UUID.randomUUID().toString();
		boolean fileWritten;
		if (data != null) {
			fileWritten = diskCache1.writeBytes(tempFileName, data);
		} else {
			if (chunks == null) {
				return false;
			}
			fileWritten = diskCache1.writeChunks(tempFileName, chunks);
		}

		// free some space by dropping the eldest pictures, then try again
		if (!fileWritten) {
			// For example, 50 entries give a boundary of 25, so the 25 eldest are deleted; with
			// fewer than 2 entries nothing is freed and no retry is made.
			int boundary = timeIndex.size() / 2;
			if (boundary > 0) {
				while (true) {
					FileRecord temp = null;
					synchronized (lock) {
						// The lock is held for one entry at a time, and the file is deleted
						// outside it.
						if (timeIndex.size() <= boundary) {
							break;
						}
						temp = (FileRecord) timeIndex.get(0);
						timeIndex.remove(0);
						AudioUtils.removeSortedMatch(FileRecord.createNameComparator(), nameIndex, temp);
					}
					if (temp != null) {
						diskCache1.deleteFile(temp.getFilename());
					}
					if (cancelToken1.isEnabled()) {
						break;
					}
				}
				if (!cancelToken1.isEnabled()) {
					fileWritten = data != null ? diskCache1.writeBytes(tempFileName, data) : diskCache1.writeChunks(tempFileName, chunks);
				}
			}
		}

		if (!fileWritten) {
			LogKt.logWarning("(PICTURE) Picture cache occurred an error trying to write a file, stopping it");
			// A second write failure stops the whole disk cache.
			stop();
			return false;
		}

		// delete the oldest file if we have to, and then update our index with the new file
		boolean indexUpdated = false;
		{
			if (diskCache1.renameFile(tempFileName, fi.getFilename())) {
				FileRecord temp = null;

				synchronized (lock) {
					// make sure we won't grow too big
					if (nameIndex.size() >= maxCacheCount) {
						temp = (FileRecord) timeIndex.get(0);
						timeIndex.remove(0);
						if (AudioUtils.removeSortedMatch(FileRecord.createNameComparator(), nameIndex, temp) != temp) {
							LogKt.logWarning("(PICTURE) Picture cache failed to remove the eldest picture");
						}
					}

					// replace an entry that is already in the cache
					FileRecord temp2 = (FileRecord) AudioUtils.removeSortedMatch(FileRecord.createNameComparator(), nameIndex, fi);
					if (temp2 != null) {
						LogKt.logWarning("(PICTURE) Picture cache is attempting to add a picture that is already cached");
						AudioUtils.removeSortedMatch(FileRecord.createSizeComparator(), timeIndex, temp2);
					}

					if (!AudioUtils.insertIfAbsent(FileRecord.createSizeComparator(), timeIndex, fi)) {
						LogKt.logWarning("(PICTURE) Picture cache failed to add picture to time index");
					} else if (!AudioUtils.insertIfAbsent(FileRecord.createNameComparator(), nameIndex, fi)) {
						LogKt.logWarning("(PICTURE) Picture cache failed to add picture to name index");
					} else {
						indexUpdated = true;
					}
					if (timeIndex.size() != nameIndex.size()) {
						LogKt.logWarning("(PICTURE) Picture cache integrity is compromised");
					}
				}
				if (temp != null) {
					diskCache1.deleteFile(temp.getFilename());
				}
			} else {
				LogKt.logWarning("(PICTURE) Picture cache failed to rename temporary file to " + diskCache1.getPath() + tempFileName);
			}
		}

		// The temporary file is removed when the rename or the index update fails.
		if (!indexUpdated) {
			diskCache1.deleteFile(tempFileName);
		}

		return indexUpdated;
	}

	/**
	 * Changes the number of active workers, logs a wrong count and wakes up the processing loop
	 */
	private void adjustActiveCount(int value) {
		synchronized (lock) {
			activeCount += value;
			// An out-of-range count is only logged, not corrected.
			if (activeCount > threadLimit || activeCount < 0) {
				LogKt.logWarning("(PICTURE) Picture cache threads have gone crazy (count " + activeCount + ")");
			}
			try {
				lock.notifyAll();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Maximum number of pictures kept on the disk
	 */
	private final int maxCacheCount;

	/**
	 * Maximum number of worker threads
	 */
	private final int threadLimit;

	/**
	 * The storage of the disk cache, null when the cache is stopped
	 */
	private Storage diskCache;

	/**
	 * The token used to abort operation of the disk cache
	 */
	private BooleanHolder cancelToken;

	/**
	 * Set to TRUE when the cache index has been loaded
	 */
	private boolean ready;

	/**
	 * Disk cache entries sorted by time, the eldest at the lowest index
	 */
	private final ObjectArrayList timeIndex = new ButtonList();

	/**
	 * Disk cache entries sorted by name
	 */
	private final ObjectArrayList nameIndex = new ButtonList();

	/**
	 * Requests waiting to be processed or to have their listeners notified
	 */
	private final ArrayList<ContactImageTask> pendingRequests = new ArrayList<ContactImageTask>();

	/**
	 * Guards the cache state; also used to wake up the processing loop
	 */
	private final Gate lock = new Gate();

	/**
	 * Number of active worker threads
	 */
	private int activeCount = 0;

	/**
	 * A memory cache of loaded pictures
	 */
	private final ObjectCache memoryCache;

	/**
	 * Picks the large avatar address when requesting a picture for a contact
	 */
	private final boolean preferLargeAvatars;
}
