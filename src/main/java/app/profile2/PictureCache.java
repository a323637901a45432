/*
 * Keeps profile pictures in two tiers: a bounded in-memory store of decoded images, and picture
 * files in a ScopedFileStore that two sorted lists of CacheEntry objects index in memory. Lookups
 * return a memory hit at once. Misses, invalidations and pictures pushed in by callers become
 * LoadRequests on a shared queue. A dispatcher task is posted whenever that queue goes from empty
 * to non-empty. It scans the directory once per start and then hands requests to at most
 * maxWorkers processRequest tasks, which read a cached file, write supplied bytes or download from
 * the request's label. Every field shared across threads is read and written under lock, which
 * also serves as the wait/notify signal. start must run before anything is queued, and stop
 * detaches the store and flags the token that running tasks poll.
 */
package app.profile2;

import app.avatar.StoredItem;
import app.chat.Log2;
import app.connection.HttpClient;
import app.connection.Network;
import app.core.ScopedFileStore;
import app.core.ServerClock;
import app.core.Signal;
import app.core2.ArrayList2;
import app.core2.ImageHolder;
import app.core2.ImageUtils;
import app.core2.TimerManager;
import app.ui.SyncController;
import app.util2.BooleanHolder;
import app.util2.ListUtils;
import app.util2.StringUtils;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Implements RequestSender, so callers reach the cache through that interface's methods as well as
 * start and stop.
 */
public class PictureCache implements RequestSender {
	private ScopedFileStore storage;
	private BooleanHolder cancelToken;
	private boolean ready;
	/**
	 * Holds the same CacheEntry objects as nameIndex, ordered by the primary comparator; eviction
	 * always takes the entry at index 0, and both lists are expected to stay the same size.
	 */
	private final ArrayList2 timeIndex = new ArrayList2();
	/**
	 * Ordered by the secondary comparator, so an entry for a given kind and key can be found with
	 * a lower-bound search followed by an equality check.
	 */
	private final ArrayList2 nameIndex = new ArrayList2();
	/**
	 * Shared queue between the public senders and the dispatcher loop in initCache; a request
	 * stays here until it reaches state 3 or reports ready.
	 */
	private final ArrayList<LoadRequest> pendingRequests = new ArrayList<>();
	private final Signal lock = new Signal();
	/**
	 * Number of processRequest tasks in flight; the dispatcher starts no more once it reaches
	 * maxWorkers.
	 */
	private int workerCount = 0;
	private int bufferSize = 0;

	private final int maxEntries;
	private final int maxWorkers;
	private final boolean preferLarge;

	private final LimitedCache memoryStore;

	/**
	 * Non-positive limits fall back to defaults, e.g. maxEntries 0 gives 50 files and maxWorkers
	 * -1 gives 4 workers; memoryRetries only sizes the memory store.
	 */
	public PictureCache(int maxEntries, int memoryRetries, int maxWorkers, boolean preferLarge) {
		this.maxEntries =  (maxEntries <= 0) ? 50 : maxEntries;
		this.maxWorkers = (maxWorkers <= 0) ? 4 : maxWorkers;
		this.preferLarge = preferLarge;
		memoryStore = new LimitedCache(memoryRetries);
	}

	@Override
	public final boolean isRunning() {
		synchronized (lock) {
			return storage != null;
		}
	}

	@Override
	public final void shutdown() {
		memoryStore.clearAll();
	}

	@Override
	public final void setMaxRetries(int retries) {
		memoryStore.setLimit(retries);
	}

	public final void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public final void stop() {
		ScopedFileStore oldFileStore;
		BooleanHolder oldCancelToken;
		// Detaches the store and token under the lock, so any task that later compares its
		// captured store with storage sees a mismatch and stops.
		synchronized (lock) {
			oldFileStore = storage;
			oldCancelToken = cancelToken;
			storage = null;
			cancelToken = null;
			ready = false;
			timeIndex.clear();
			nameIndex.clear();
		}
		// Flagging the old token outside the lock makes running scans, dispatchers and eviction
		// loops break out early.
		if (oldCancelToken != null)
			oldCancelToken.setFlag(true);
		if (oldFileStore != null)
			oldFileStore.close();
		cancelPendingRequests();
		memoryStore.clearAll();
		// A zero delta changes no count but calls notifyAll, which wakes a dispatcher waiting on
		// the lock.
		updateWorkerCount(0);
	}

	/**
	 * The store is only checked here; it is opened later, on the first dispatcher run. Calling
	 * start while a store is attached does nothing until stop.
	 */
	public final void start(ScopedFileStore fileStore) {
		if (!fileStore.isAvailable())
			return;
		synchronized (lock) {
			if (storage != null)
				return;
			storage = fileStore;
			cancelToken = new BooleanHolder(false);
			timeIndex.clear();
			nameIndex.clear();
		}
		// Requests queued under an earlier store are taken off the queue rather than run against
		// the new one.
		cancelPendingRequests();
	}

	@Override
	public final void sendPayload(@NonNull String contactName, @Nullable String contactHash, int kind, long timestamp, @Nullable byte[] image) {
		if (ImageUtils.isEmpty(contactName) || timestamp <= 0L || image == null)
			return;
		ScopedFileStore fileStore;
		BooleanHolder guard;
		synchronized (lock) {
			if (storage == null)
				return;
			guard = cancelToken;
			if (guard == null || guard.getFlag())
				return;
			fileStore = storage;
		}
		// The bytes are decoded outside the lock; undecodable payloads are dropped before anything
		// is cached or queued.
		ImageHolder holder = new ImageHolder(image, bufferSize);
		if (!holder.isRasterized())
			return;
		String key = Peer.combineKeys(contactName, contactHash);
		ReferencedResource result = new ReferencedResource(holder, "disk " + kind + " " + contactName, timestamp);
		// Holding a reference across addEntry and releasing it afterwards leaves the memory
		// store's own reference as the one that keeps the image.
		result.acquire();
		memoryStore.addEntry(kind, timestamp, key, result);
		result.release();
		// stop or start may have run while the image was being decoded, so the store is compared
		// again before queuing the disk write.
		synchronized (lock) {
			if (storage != fileStore)
				return;
			LoadRequest request = new LoadRequest(contactName, key, kind, timestamp, image);
			boolean wasEmpty = pendingRequests.isEmpty();
			pendingRequests.add(request);
			// Only the empty-to-non-empty transition posts a dispatcher; otherwise a dispatcher is
			// already looping and just needs waking.
			if (wasEmpty) {
				post(() -> initCache(fileStore, guard), "run profile picture requests");
				return;
			}
			lock.notifyAll();
		}
	}

	@Override
	public final void sendAsync(@NonNull String contactName, @Nullable String contactHash, int kind, long timestamp) {
		// Only kinds 0, 1 and 3 are accepted, matching the kinds the directory scan keeps.
		if (ImageUtils.isEmpty(contactName) || kind != 0 && kind != 1 && kind != 3)
			return;
		String key = Peer.combineKeys(contactName, contactHash);
		memoryStore.removeIfChanged(kind, timestamp, key);
		ScopedFileStore fileStore;
		CacheEntry removed = null;
		synchronized (lock) {
			if (storage == null || cancelToken == null || cancelToken.getFlag())
				return;
			fileStore = storage;
			CacheEntry item = CacheEntry.obtain(kind, key);
			int idx = nameIndex.findIndex(CacheEntry.ensureSecondaryComparator(), item);
			if (idx >= 0 && idx < nameIndex.size() && CacheEntry.ensureSecondaryComparator().compare(nameIndex.get(idx), item) == 0) {
				removed = (CacheEntry)nameIndex.get(idx);
				// getLength holds the value that was compared with the request timestamp when the
				// entry was stored, so equality means the file is current.
				if (removed.getLength() == timestamp)
					removed = null;
				else {
					nameIndex.remove(idx);
					if (ListUtils.removeSorted(CacheEntry.ensurePrimaryComparator(), timeIndex, removed) != removed)
						Log2.logError("(PICTURE) Picture cache failed to remove deleted picture reference");
				}
			}
			CacheEntry.recycle(item);
		}
		// The file is deleted after the lock is released, so disk I/O does not block other threads
		// that need the indexes.
		if (fileStore != null && removed != null) {
			if (!fileStore.deleteFile(removed.getFilename()))
				Log2.logError("(PICTURE) Picture cache failed to remove deleted picture file");
		}
	}

	@Override
	public final void reportError(@NonNull String contactName, @Nullable String contactHash, int kind) {
		if (ImageUtils.isEmpty(contactName) || kind != 0 && kind != 1 && kind != 3)
			return;
		String key = Peer.combineKeys(contactName, contactHash);
		memoryStore.removeEntry(kind, key);
		ScopedFileStore fileStore;
		CacheEntry removed = null;
		synchronized (lock) {
			if (storage == null || cancelToken == null || cancelToken.getFlag())
				return;
			fileStore = storage;
			CacheEntry item = CacheEntry.obtain(kind, key);
			int idx = nameIndex.findIndex(CacheEntry.ensureSecondaryComparator(), item);
			if (idx >= 0 && idx < nameIndex.size() && CacheEntry.ensureSecondaryComparator().compare(nameIndex.get(idx), item) == 0) {
				removed = (CacheEntry)nameIndex.get(idx);
				nameIndex.remove(idx);
				if (ListUtils.removeSorted(CacheEntry.ensurePrimaryComparator(), timeIndex, removed) != removed)
					Log2.logError("(PICTURE) Picture cache failed to remove deleted picture reference");
			}
			CacheEntry.recycle(item);
		}
		if (removed != null && !fileStore.deleteFile(removed.getFilename()))
			Log2.logError("(PICTURE) Picture cache failed to remove deleted picture file");
	}

	@Override
	public final ReferencedResource sendRequest(@NonNull String contactName, @Nullable String contactHash, int kind,
												long timestamp, @Nullable String imageLabel, @Nullable LoadCallback callback, @Nullable Object object, @Nullable BooleanHolder guard) {
		if (ImageUtils.isEmpty(contactName)) {
			if (callback != null)
				callback.onFailed(object, kind, contactName);
			return null;
		}
		String key = Peer.combineKeys(contactName, contactHash);
		ReferencedResource immediate = memoryStore.acquire(kind, timestamp, key, null);
		if (immediate != null)
			return immediate;
		// Without a label there is nothing to download on a miss, so the request fails before it
		// reaches the queue.
		if (ImageUtils.isEmpty(imageLabel)) {
			if (callback != null)
				callback.onFailed(object, kind, contactName);
			return null;
		}
		synchronized (lock) {
			if (storage == null || cancelToken == null || cancelToken.getFlag()) {
				if (callback != null)
					callback.onFailed(object, kind, contactName);
				return null;
			}
			LoadRequest request = new LoadRequest(contactName, key, kind, timestamp, imageLabel, callback, object, guard);
			// Matching uses LoadRequest equality: a ready duplicate is detached and replaced by
			// the new request, and one still pending gets the new request chained to it, so only
			// one load runs.
			int idx = pendingRequests.indexOf(request);
			if (idx < 0) {
				boolean wasEmpty = pendingRequests.isEmpty();
				pendingRequests.add(request);
				if (wasEmpty) {
					final ScopedFileStore fileStore = storage;
					final BooleanHolder token = cancelToken;
					post(() -> initCache(fileStore, token), "run profile picture requests");
					return null;
				}
				lock.notifyAll();
				return null;
			}
			LoadRequest existing = pendingRequests.get(idx);
			if (existing.isReady()) {
				existing.detach();
				pendingRequests.set(idx, request);
				return null;
			}
			pendingRequests.get(idx).chain(request);
			return null;
		}
	}

	@Override
	public final ReferencedResource sendWithHandler(@Nullable StoredItem item, @Nullable String contactHash, @Nullable LoadCallback callback,
													@Nullable Object object, @Nullable BooleanHolder guard) {
		String name = null;
		int kind = -1;
		if (item != null) {
			name = item.getName();
			kind = item.isLocked() ? 1 : 0;
			if (!item.isEnabled())
				return sendRequest(name, contactHash, kind, item.getCreatedAt(), preferLarge ? item.getFileName() : item.getPath(), callback, object, guard);
		}
		// Reached when item is null or enabled; a null item reports kind -1 and an empty name.
		if (callback != null)
			callback.onFailed(object, kind, (name == null) ? "" : name);
		return null;
	}

	private void post(@NonNull SyncController.Operation operation, @Nullable String url) {
		TimerManager.getInstance().runOperation(operation, url);
	}

	/**
	 * Dispatcher loop: builds the indexes from disk on the first run after start, then repeatedly
	 * starts workers and finishes completed requests until the queue empties, the token is flagged
	 * or the store changes.
	 */
	private void initCache(@NonNull ScopedFileStore fileStore, @NonNull BooleanHolder token) {
		if (!ready) {
			ArrayList2 currentTimeIndex = new ArrayList2();
			ArrayList2 currentNameIndex = new ArrayList2();
			int maxCacheSize = maxEntries;
			fileStore.open();
			String[] fileNames = fileStore.listFiles();
			if (fileNames != null) {
				ArrayList<CacheEntry> cacheEntries = new ArrayList<>();
				for (String name : fileNames) {
					CacheEntry item = null;
					// Cache file names start with a 64-character hex key followed by '-'-separated fields
					if (name != null && name.length() > 66 && name.charAt(64) == '-' && name.charAt(66) == '-') {
						int idx = name.indexOf('-', 67);
						if (idx > 66) {
							int valid1 = idx - 66 - 1;
							int valid2 = name.length() - idx - 1;
							if (valid1 >= 10 && valid2 >= 10 && StringUtils.isHexRange(name, 0, 64)) {
								try {
									int kind = StringUtils.parseIntField(name);
									if (kind == 0 || kind == 1 || kind == 3) {
										long createAt = StringUtils.parseLongRange(name, 67, valid1);
										long version = StringUtils.parseLongRange(name, idx + 1, valid2);
										CacheEntry parsed = new CacheEntry(kind, null, version, createAt, name);
										CacheEntry.markReleased(parsed);
										item = parsed;
									}
								} catch (Throwable ignored) {}
							}
						}
					}
					// Zero-length files are deleted rather than indexed; names that fail to parse
					// are deleted when the store is persistent or when they are leftover temp
					// files from storePicture.
					if (item != null) {
						if (fileStore.getFileSize(name) > 0L)
							cacheEntries.add(item);
						else
							fileStore.deleteFile(name);
					} else if (fileStore.isPersistent() || name.startsWith("tmp-"))
						fileStore.deleteFile(name);
				}
				boolean cancelled = false;
				for (CacheEntry item : cacheEntries) {
					if (token.getFlag()) {
						cancelled = true;
						break;
					}
					// Builds local lists outside the lock, so callers are not blocked during the
					// scan; they are copied into the shared fields at the end.
					int idx = currentNameIndex.findIndex(CacheEntry.ensureSecondaryComparator(), item);
					if (idx < 0 || idx > currentNameIndex.size()) {
						Log2.logError("(PICTURE) Picture cache lower bound error (" + idx + "/" + currentNameIndex.size() + ")");
						fileStore.deleteFile(item.getFilename());
						continue;
					}
					// No entry with this kind and key exists yet, so it goes into both lists.
					// Example: with maxEntries 50, inserting the 51st evicts the head of the time
					// order and deletes its file.
					if (idx == currentNameIndex.size() || CacheEntry.ensureSecondaryComparator().compare(item, currentNameIndex.get(idx)) != 0) {
						currentNameIndex.insertAt(item, idx);
						currentTimeIndex.insertAt(item, currentTimeIndex.findIndex(CacheEntry.ensurePrimaryComparator(), item));
						if (currentNameIndex.size() > maxCacheSize) {
							CacheEntry stale = (CacheEntry)currentTimeIndex.get(0);
							currentTimeIndex.remove(0);
							if (ListUtils.removeSorted(CacheEntry.ensureSecondaryComparator(), currentNameIndex, stale) != stale)
								Log2.logError("(PICTURE) Picture cache failed to remove an excess picture");
							else
								Log2.logInfo("(PICTURE) Removing an excess cached profile picture " + stale.getFilename());
							fileStore.deleteFile(stale.getFilename());
						}
						continue;
					}
					// Two files share a kind and key; the one with the larger getLength is kept
					// and the other file is deleted.
					if (item.getLength() > ((CacheEntry)currentNameIndex.get(idx)).getLength()) {
						CacheEntry stale = (CacheEntry)currentNameIndex.get(idx);
						fileStore.deleteFile(stale.getFilename());
						if (ListUtils.removeSorted(CacheEntry.ensurePrimaryComparator(), currentTimeIndex, stale) != stale)
							Log2.logError("(PICTURE) Picture cache failed to remove a stuck picture");
						else
							Log2.logInfo("(PICTURE) Removing a stuck cached profile picture " + stale.getFilename());
						currentNameIndex.set(idx, item);
						currentTimeIndex.insertAt(item, currentTimeIndex.findIndex(CacheEntry.ensurePrimaryComparator(), item));
					} else
						fileStore.deleteFile(item.getFilename());
				}
				if (!cancelled)
					Log2.logInfo("(PICTURE) Profile picture cache is ready with " + currentTimeIndex.size() + "/" + currentNameIndex.size() + " items");
			}
			// The scan result is published only if the same store is still attached, and only
			// once, even if another scan finished first.
			synchronized (lock) {
				if (fileStore != storage)
					return;
				if (!ready) {
					ready = true;
					timeIndex.copyFrom(currentTimeIndex);
					nameIndex.copyFrom(currentNameIndex);
				}
			}
		}
		ArrayList<LoadRequest> batch = new ArrayList<>();
		do {
			synchronized (lock) {
				if (storage != fileStore || token.getFlag() || pendingRequests.isEmpty())
					break;
				// Finished requests (ready or state 3) are moved out for finishing; others not in
				// state 2 start a worker while the count allows. Both branches skip i++ because
				// the list shifted or the request is now in flight.
				int i = 0;
				while (i < pendingRequests.size()) {
					LoadRequest current = pendingRequests.get(i);
					int state = current.getState();
					if (current.isReady() || state == 3) {
						pendingRequests.remove(i);
						batch.add(current);
						continue;
					}
					if (state != 2 && workerCount < maxWorkers) {
						current.setState(2);
						workerCount++;
						post(() -> processRequest(PictureCache.this, current, fileStore, token), "get profile picture");
						continue;
					}
					i++;
				}
				// Waits until notifyAll from a new request, a finishing worker or stop; the
				// timeout is effectively unbounded.
				if (!token.getFlag() && !pendingRequests.isEmpty())
					lock.awaitTimeout(Long.MAX_VALUE);
			}
			// finish runs outside the lock, so its work cannot hold up the dispatcher or the
			// senders.
			for (LoadRequest result : batch)
				result.finish();
			batch.clear();
		} while (!token.getFlag());
		batch.clear();
	}

	/**
	 * Runs on a worker thread. Each path ends with updateWorkerCount(-1), which frees a worker
	 * slot and wakes the dispatcher to re-scan the queue.
	 */
	public static void processRequest(PictureCache pictureCache, LoadRequest request, ScopedFileStore fileStore, BooleanHolder token) {
		boolean cacheHit = false;
		CacheEntry obsoleteEntry = null;
		synchronized (pictureCache.lock) {
			int idx = pictureCache.nameIndex.findIndex(CacheEntry.ensureSecondaryComparator(), request);
			if (idx >= 0 && idx < pictureCache.nameIndex.size() && CacheEntry.ensureSecondaryComparator().compare(pictureCache.nameIndex.get(idx), request) == 0) {
				obsoleteEntry = (CacheEntry)pictureCache.nameIndex.get(idx);
				// A request carrying bytes always replaces what is on disk, so an existing entry
				// is taken out of both indexes.
				if (request.getSaveData() != null)
					cacheHit = false;
				else {
					// A timestamp of zero accepts whatever version is cached and copies its value
					// into the request.
					if (request.getTimestamp() == 0L)
						request.setTimestamp(obsoleteEntry.getLength());
					cacheHit = (obsoleteEntry.getLength() == request.getTimestamp());
				}
				if (!cacheHit) {
					pictureCache.nameIndex.remove(idx);
					if (ListUtils.removeSorted(CacheEntry.ensurePrimaryComparator(), pictureCache.timeIndex, obsoleteEntry) != obsoleteEntry)
						Log2.logError("(PICTURE) Picture cache failed to remove obsolete picture reference");
				}
			}
		}
		if (cacheHit) {
			byte[] payloadBytes = request.getSaveData();
			int kind = (request.getKind() == 0) ? 0 : 1;
			if (payloadBytes != null) {
				long now = ServerClock.getDeviceTime() / 1000L;
				String newFileName = CacheEntry.makeKey(kind, now, request.getTimestamp(), request.getContactHash());
				CacheEntry entry = obsoleteEntry;
				if (entry == null)
					entry = new CacheEntry(kind, request.getContactName(), now, request.getTimestamp(), newFileName);
				else
					entry.reset(now, request.getTimestamp(), newFileName);
				pictureCache.storePicture(entry, payloadBytes, null, fileStore, token);
				request.setState(3);
				pictureCache.updateWorkerCount(-1);
				return;
			}
			// On a hit the file is refreshed: it is renamed with the current second, then moved in
			// the time order, so recently used pictures are evicted later.
			if (pictureCache.loadFromDisk(obsoleteEntry, request, fileStore) || !obsoleteEntry.getReleased()) {
				long now = ServerClock.getDeviceTime() / 1000L;
				String newFileName = CacheEntry.makeKey(kind, now, request.getTimestamp(), request.getContactHash());
				if (now != obsoleteEntry.getLastModified()) {
					if (fileStore.renameFile(obsoleteEntry.getFilename(), newFileName)) {
						synchronized (pictureCache.lock) {
							if (ListUtils.removeSorted(CacheEntry.ensurePrimaryComparator(), pictureCache.timeIndex, obsoleteEntry) != null) {
								obsoleteEntry.setLastModified(now);
								pictureCache.timeIndex.insertAt(obsoleteEntry, pictureCache.timeIndex.findIndex(CacheEntry.ensurePrimaryComparator(), obsoleteEntry));
							} else
								Log2.logError("(PICTURE) Picture cache failed to remove obsolete entry" + request.getContactName());
							obsoleteEntry.setFilename(newFileName);
						}
					} else
						Log2.logError("(PICTURE) Picture cache failed to rename " + obsoleteEntry.getFilename() + " to " + newFileName);
				}
			}
			pictureCache.updateWorkerCount(-1);
			return;
		}
		// On a miss any outdated file is deleted, and the entry object is reused with fresh values
		// for the new file.
		if (obsoleteEntry != null && !fileStore.deleteFile(obsoleteEntry.getFilename()))
			Log2.logError("(PICTURE) Picture cache failed to remove obsolete picture file");
		byte[] payloadBytes = request.getSaveData();
		int kind = (request.getKind() == 0) ? 0 : 1;
		if (payloadBytes != null) {
			long now = ServerClock.getDeviceTime() / 1000L;
			String newFileName = CacheEntry.makeKey(kind, now, request.getTimestamp(), request.getContactHash());
			CacheEntry newEntry = obsoleteEntry;
			if (newEntry == null)
				newEntry = new CacheEntry(kind, request.getContactName(), now, request.getTimestamp(), newFileName);
			else
				newEntry.reset(now, request.getTimestamp(), newFileName);
			pictureCache.storePicture(newEntry, payloadBytes, null, fileStore, token);
			request.setState(3);
			pictureCache.updateWorkerCount(-1);
			return;
		}
		String imageLabel = request.getLabel();
		if (ImageUtils.isEmpty(imageLabel)) {
			request.setState(3);
			pictureCache.updateWorkerCount(-1);
			return;
		}
		// The label is used as the download location; the received parts are written through
		// storePicture and then decoded from disk.
		HttpClient httpClient = new HttpClient();
		Network.Reply reply = httpClient.openSession(imageLabel, null, true, true, null);
		if (reply.ok) {
			long now = ServerClock.getDeviceTime() / 1000L;
			String newFileName = CacheEntry.makeKey(kind, now, request.getTimestamp(), request.getContactHash());
			CacheEntry newEntry = obsoleteEntry;
			if (newEntry == null)
				newEntry = new CacheEntry(kind, request.getContactName(), now, request.getTimestamp(), newFileName);
			else
				newEntry.reset(now, request.getTimestamp(), newFileName);
			if (pictureCache.storePicture(newEntry, null, reply.payloads, fileStore, token))
				pictureCache.loadFromDisk(newEntry, request, fileStore);
			else
				request.setState(3);
		} else {
			Log2.logError("(PICTURE) Failed to download a picture for [" + request.getContactName() + "] at " + imageLabel + ", " + reply.code + " / " + reply.reason);
			request.setState(3);
		}
		pictureCache.updateWorkerCount(-1);
	}

	/**
	 * Decodes a cached file into the memory store and attaches it to the request.
	 */
	private boolean loadFromDisk(@NonNull CacheEntry entry, @NonNull LoadRequest request, @NonNull ScopedFileStore fileStore) {
		ImageHolder holder = new ImageHolder(fileStore.getFullPath(entry.getFilename()), bufferSize);
		if (!holder.isRasterized()) {
			holder.refresh();
			// A released entry that fails to decode is removed from the indexes and from disk, and
			// the request goes to state 1. That is neither 2 nor 3, so the dispatcher starts it
			// again, misses the cache and downloads it afresh.
			if (entry.getReleased()) {
				synchronized (lock) {
					ListUtils.removeSorted(CacheEntry.ensureSecondaryComparator(), nameIndex, entry);
					ListUtils.removeSorted(CacheEntry.ensurePrimaryComparator(), timeIndex, entry);
				}
				fileStore.deleteFile(entry.getFilename());
				request.setState(1);
			} else
				request.setState(3);
			return false;
		}
		ReferencedResource result = new ReferencedResource(holder, "disk " + request.getKind() + " " + request.getContactName(), request.getTimestamp());
		result.acquire();
		// As in sendPayload, the reference is held only while the memory store and the request
		// take theirs.
		memoryStore.addEntry(request.getKind(), request.getTimestamp(), request.getContactHash(), result);
		request.setResult(result);
		result.release();
		request.setState(3);
		return true;
	}

	private boolean storePicture(CacheEntry entry, byte[] image, byte[][] chunks, ScopedFileStore fileStore, BooleanHolder token) {
		// Writes to a unique temp name, then renames, so a half-written file never carries a
		// parseable cache name; the scan deletes leftover temp files.
		String tempName = "tmp-" + UUID.randomUUID().toString();
		boolean success;
		if (image != null)
			success = fileStore.writeFile(tempName, image);
		else if (chunks != null)
			success = fileStore.writeFileParts(tempName, chunks);
		else
			return false;
		CacheEntry removedEntry;
		if (!success) {
			// On a failed write, entries are evicted from the head of the time order until half
			// remain, then the write is tried once more. Example: 9 entries gives half 4, so 5
			// files are deleted. The token is checked between deletions.
			int half = timeIndex.size() / 2;
			if (half > 0) {
				while (true) {
					synchronized (lock) {
						if (timeIndex.size() <= half)
							break;
						removedEntry = (CacheEntry)timeIndex.get(0);
						timeIndex.remove(0);
						ListUtils.removeSorted(CacheEntry.ensureSecondaryComparator(), nameIndex, removedEntry);
					}
					if (removedEntry != null)
						fileStore.deleteFile(removedEntry.getFilename());
					if (token.getFlag())
						break;
				}
				if (!token.getFlag()) {
					if (image != null)
						success = fileStore.writeFile(tempName, image);
					else
						success = fileStore.writeFileParts(tempName, chunks);
				}
			}
		}
		// If both writes fail, the whole cache is stopped and later requests fail until start runs
		// again.
		if (!success) {
			Log2.logError("(PICTURE) Picture cache occurred an error trying to write a file, stopping it");
			stop();
			return false;
		}
		if (fileStore.renameFile(tempName, entry.getFilename())) {
			CacheEntry excess = null;
			boolean registered = false;
			synchronized (lock) {
				// Keeps the directory at maxEntries: at 50 of 50 the head of the time order is
				// evicted before adding, so the count stays 50.
				if (nameIndex.size() >= maxEntries) {
					excess = (CacheEntry)timeIndex.get(0);
					timeIndex.remove(0);
					if (ListUtils.removeSorted(CacheEntry.ensureSecondaryComparator(), nameIndex, excess) != excess)
						Log2.logError("(PICTURE) Picture cache failed to remove the eldest picture");
				}
				// Removes any same-name entry before inserting, so the unique-insert into
				// nameIndex cannot be refused by an older copy.
				CacheEntry stale = (CacheEntry)ListUtils.removeSorted(CacheEntry.ensureSecondaryComparator(), nameIndex, entry);
				if (stale != null) {
					Log2.logError("(PICTURE) Picture cache is attempting to add a picture that is already cached");
					ListUtils.removeSorted(CacheEntry.ensurePrimaryComparator(), timeIndex, stale);
				}
				if (!ListUtils.addUniqueSorted(CacheEntry.ensurePrimaryComparator(), timeIndex, entry))
					Log2.logError("(PICTURE) Picture cache failed to add picture to time index");
				else if (ListUtils.addUniqueSorted(CacheEntry.ensureSecondaryComparator(), nameIndex, entry))
					registered = true;
				else
					Log2.logError("(PICTURE) Picture cache failed to add picture to name index");
				if (timeIndex.size() != nameIndex.size())
					Log2.logError("(PICTURE) Picture cache integrity is compromised");
			}
			if (excess != null)
				fileStore.deleteFile(excess.getFilename());
			if (registered)
				return true;
		} else {
			Log2.logError("(PICTURE) Picture cache failed to rename temporary file to " + fileStore.getPath() + tempName);
		}
		// Reached when the rename failed or the entry could not be registered in both indexes.
		fileStore.deleteFile(tempName);
		return false;
	}

	/**
	 * Every change to the count also wakes waiters, which is how a dispatcher learns that a worker
	 * slot has opened.
	 */
	private void updateWorkerCount(int delta) {
		synchronized (lock) {
			workerCount += delta;
			if (workerCount > maxWorkers || workerCount < 0)
				Log2.logError("(PICTURE) Picture cache threads have gone crazy (count " + workerCount + ")");
			lock.notifyAll();
		}
	}

	/**
	 * Copies and clears the queue under the lock, then hands the copy to a TaskBatch posted on the
	 * timer manager, off the caller's thread.
	 */
	private void cancelPendingRequests() {
		ArrayList<LoadRequest> batch;
		synchronized (lock) {
			if (pendingRequests.isEmpty())
				return;
			batch = new ArrayList<>(pendingRequests);
			pendingRequests.clear();
		}
		post(new TaskBatch(batch), "cancel pending picture requests");
	}
}
