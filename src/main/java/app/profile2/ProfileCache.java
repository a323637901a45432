/*
 * Keeps an on-disk cache of user and channel profiles, one file per key, capped at MAX_ENTRIES,
 * with the keys mirrored in two in-memory lists that are each sorted a different way. initialize
 * installs a store and schedules loadFromDisk in the background, which rebuilds the lists from the
 * file names. Until loadFromDisk publishes them, reads and writes return early, while drainQueue
 * and awaitIdle wait on the lock. saveProfile, getProfile and evictProfile change the lists under
 * the lock, then work on files outside it, and recheck that the store is unchanged before undoing
 * list changes.
 */
package app.profile2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.account.CleanupTask;
import app.avatar.StoredItem;
import app.core.BaseComparator;
import app.core.DirectoryFileStore;
import app.core.Scheduler;
import app.core.ScopedFileStore;
import app.core.ServerClock;
import app.core.Signal;
import app.core.TaskDispatcher;
import app.core2.ArrayList2;
import app.core2.FileUtils;
import app.core2.ImageUtils;
import app.core2.TimerManager;
import app.util2.BooleanHolder;
import app.util2.ListUtils;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class ProfileCache {
   /**
    * Keys of the cached files, sorted by BooleanEntry.loadedOrder so findIndex and the ListUtils
    * sorted helpers can locate them; holds the same keys as pendingWrites.
    */
   private final ArrayList2 loadedEntries = new ArrayList2();
   /**
    * Same keys sorted by BooleanEntry.pendingOrder; index 0 is the key evicted when the count
    * passes MAX_ENTRIES.
    */
   private final ArrayList2 pendingWrites = new ArrayList2();
   /**
    * Requests from enqueueRequest, taken first-in first-out by drainQueue.
    */
   private final ArrayList<InvertedEntry> queuedRequests = new ArrayList<>();
   /**
    * Monitor for the lists, the queue, fileStore and initializing; loadFromDisk calls notifyAll on
    * it to wake drainQueue and awaitIdle.
    */
   private final Signal lock = new Signal();
   private static final int MAX_ENTRIES = 1000;
   /**
    * Null until initialize succeeds; methods that capture it compare it again later to detect a
    * change made while they worked outside the lock.
    */
   private ScopedFileStore fileStore;
   private BooleanHolder cancelFlag;
   /**
    * True from initialize until loadFromDisk publishes its lists.
    */
   private boolean initializing;

   /**
    * Scans the store's file names, indexes valid non-empty unique keys up to MAX_ENTRIES and
    * deletes the rest, then publishes the lists and dispatches onReady.
    */
   public static void loadFromDisk(ProfileCache cache, ScopedFileStore fileStore, Scheduler scheduler, Runnable onReady) {
      BooleanHolder cancelFlag = cache.cancelFlag;
      fileStore.open();
      ArrayList2 pending = new ArrayList2();
      ArrayList2 loaded = new ArrayList2();
      String[] names = fileStore.listFiles();
      if (names != null) {
         BaseComparator pendingOrder = BooleanEntry.pendingOrder();
         BaseComparator loadedOrder = BooleanEntry.loadedOrder();
         // A cancelled cache stops the scan early; the partial lists are then discarded by the
         // check below.
         for (int i = 0; i < names.length && !cancelFlag.getFlag(); i++) {
            String name = names[i];
            if (BooleanEntry.isValidKey(name)) {
               if (fileStore.getFileSize(name) > 0L) {
                  String evictedKey = null;
                  int index = loaded.findIndex(loadedOrder, name);
                  // findIndex returns an insertion position, so the key already at that position
                  // is compared to tell a duplicate from a new key.
                  if (index >= 0 && index < loaded.size() && loadedOrder.compare(name, loaded.get(index)) == 0) {
                     // duplicate entry for the same profile
                     fileStore.deleteFile(name);
                  } else {
                     loaded.insertAt(name, index);
                     pending.insertAt(name, pending.findIndex(pendingOrder, name));
                     // Example: the 1001st kept name raises the size to 1001, so the key
                     // pendingOrder sorts first is dropped from both lists and its file is deleted
                     // below.
                     if (loaded.size() > MAX_ENTRIES) {
                        evictedKey = (String) pending.get(0);
                        pending.remove(0);
                        ListUtils.removeSorted(loadedOrder, loaded, evictedKey);
                     }
                  }
                  if (evictedKey != null) {
                     fileStore.deleteFile(evictedKey);
                  }
               } else {
                  fileStore.deleteFile(name);
               }
            } else if (fileStore.isPersistent()) {
               fileStore.deleteFile(name);
            }
         }
      }
      synchronized (cache.lock) {
         // Publishes only if initialize's store is still current and loading was not cancelled.
         if (cache.fileStore == fileStore && !cancelFlag.getFlag()) {
            cache.initializing = false;
            cache.pendingWrites.copyFrom(pending);
            cache.loadedEntries.copyFrom(loaded);
            Signal lock = cache.lock;
            try {
               lock.notifyAll();
            } catch (Throwable e) {
            }
         }
      }
      // onReady is dispatched whether or not the results were published.
      TaskDispatcher.dispatch(onReady, scheduler);
   }

   /**
    * Takes one request at a time under the lock and executes it outside, stopping when the queue
    * is empty, the store changes or the cancel flag is set.
    */
   public static void drainQueue(ProfileCache cache) {
      ScopedFileStore fileStore = cache.fileStore;
      BooleanHolder cancelFlag = cache.cancelFlag;
      if (!cancelFlag.getFlag()) {
         do {
            InvertedEntry request;
            synchronized (cache.lock) {
               if (cache.fileStore != fileStore || cancelFlag.getFlag()) {
                  return;
               }
               // Requests can be queued before loading finishes; they wait here until loadFromDisk
               // notifies the lock.
               while (cache.initializing) {
                  Signal lock = cache.lock;
                  try {
                     lock.wait(Long.MAX_VALUE);
                  } catch (Throwable e) {
                  }
               }
               if (cache.queuedRequests.isEmpty()) {
                  return;
               }
               request = cache.queuedRequests.get(0);
               cache.queuedRequests.remove(0);
            }
            request.execute(cache);
         } while (!cancelFlag.getFlag());
      }
   }

   /**
    * Empties both key lists and schedules a CleanupTask for the category; this method itself
    * deletes no files.
    */
   public final void clearProfiles(String category) {
      synchronized (this.lock) {
         this.pendingWrites.clear();
         this.loadedEntries.clear();
      }
      TimerManager.getInstance().runOperation(new CleanupTask(category, 1), "clear profiles");
   }

   public final void evictProfile(@NonNull StoredItem channel, String category) {
      ScopedFileStore fileStore;
      String evictedKey;
      label225: {
         synchronized (this.lock) {
            if (!this.initializing && this.fileStore != null) {
               BooleanHolder cancelFlag = this.cancelFlag;
               if (cancelFlag != null && !cancelFlag.getFlag()) {
                  fileStore = this.fileStore;
                  String name = ((Peer) channel).name;
                  if (ImageUtils.isEmpty(name)) {
                     return;
                  }

                  // Type is 0 for a UserProfile and 1 otherwise, as in saveProfile; the stored key
                  // returned by removeSorted, not this lookup key, names the file deleted.
                  String key = BooleanEntry.buildKey(name, category, channel instanceof UserProfile ? 0 : 1, 0L, channel.getTimestamp());
                  evictedKey = (String) ListUtils.removeSorted(BooleanEntry.loadedOrder(), this.loadedEntries, key);
                  if (evictedKey == null) {
                     return;
                  }

                  ListUtils.removeSorted(BooleanEntry.pendingOrder(), this.pendingWrites, evictedKey);
                  break label225;
               }
            }

            return;
         }
      }

      // File deletion runs after the lock is released.
      fileStore.deleteFile(evictedKey);
   }

   /**
    * Returns null when the profile is absent, loading is unfinished, or the file is missing, empty
    * or unparsable; an unreadable entry is also removed from both lists and its file deleted.
    */
   public final Peer getProfile(String name, String category, int type) {
      if (ImageUtils.isEmpty(name)) {
         return null;
      }
      // Lookup key with both times 0; the stored key found through loadedOrder carries the real
      // fetch time and is used as the file name.
      String key = BooleanEntry.buildKey(name, category, type, 0L, 0L);
      BaseComparator pendingOrder = BooleanEntry.pendingOrder();
      BaseComparator loadedOrder = BooleanEntry.loadedOrder();
      ScopedFileStore fileStore;
      BooleanHolder cancelFlag;
      String storedKey;
      boolean isFresh;
      String currentKey;
      label97: {
         synchronized (this.lock) {
            if (!this.initializing && this.fileStore != null) {
               BooleanHolder flag = this.cancelFlag;
               if (flag != null && !flag.getFlag()) {
                  fileStore = this.fileStore;
                  cancelFlag = this.cancelFlag;
                  int index = ListUtils.indexOfSorted(loadedOrder, this.loadedEntries, key);
                  if (index < 0) {
                     return null;
                  }

                  storedKey = (String) this.loadedEntries.get(index);
                  // the stored key carries the fetch time after a '-' separator
                  long fetchTime;
                  if (storedKey != null) {
                     int length = storedKey.length();
                     int minLength = BooleanEntry.keyPrefixLength() + 65;
                     // Parsing needs a '-' at index 66 and another '-' after it; the digits after
                     // that later '-' run to the end of the key. Example: in a 90-character key
                     // with the second '-' at index 80, start is 81 and count 9. Any mismatch or
                     // parse failure gives fetch time 0.
                     if (length >= BooleanEntry.keyPrefixLength() + minLength + 3 && storedKey.charAt(66) == '-') {
                        int separator = storedKey.indexOf('-', 67);
                        if (separator > 66) {
                           int count = storedKey.length() - separator - 1;
                           int start = separator + 1;
                           try {
                              fetchTime = StringUtils.parseLongRange(storedKey, start, count);
                           } catch (Exception e) {
                              fetchTime = 0L;
                           }
                        } else {
                           fetchTime = 0L;
                        }
                     } else {
                        fetchTime = 0L;
                     }
                  } else {
                     fetchTime = 0L;
                  }

                  long now = ServerClock.getDeviceTime() / 1000L;
                  long age = now - fetchTime;
                  // Example: now 1,000,000 with fetch time 900,000 gives age 100,000, fresh; fetch
                  // time 600,000 gives 400,000, stale. A negative age also counts as stale. A
                  // stale entry gets a new key stamped with now, and its file is renamed to match.
                  if (age >= 0L && age <= 300000L) {
                     isFresh = true;
                     currentKey = storedKey;
                  } else {
                     currentKey = BooleanEntry.buildKey(name, category, type, now, BooleanEntry.extractTimestamp(storedKey));
                     ListUtils.removeSorted(pendingOrder, this.pendingWrites, storedKey);
                     ListUtils.addUniqueSorted(pendingOrder, this.pendingWrites, currentKey);
                     this.loadedEntries.set(index, currentKey);
                     isFresh = false;
                  }
                  break label97;
               }
            }
            return null;
         }
      }

      Peer profile;
      // A failed rename is treated like a missing file, and the entry is dropped below.
      if (isFresh || fileStore.renameFile(storedKey, currentKey)) {
         String path = fileStore.getPath();
         String filePath = "";
         if (path != null) {
            String directory = "" + path;
            // Adds '/' only after a non-empty path lacking one: "a/b" gives "a/b/" plus the key,
            // while "a/b/" is used as is.
            filePath = (directory.length() > 0 && directory.charAt(directory.length() - 1) != '/' ? directory + "/" : directory)
                  + currentKey;
         }
         FileUtils file = new FileUtils(filePath, 0);
         if (file.isOpen()) {
            int length = file.length();
            if (length > 0) {
               byte[] buffer = ListUtils.newByteArray(length);
               // Only the bytes actually read are decoded; reading zero bytes counts as a miss.
               int read = file.read(buffer, 0, buffer.length);
               if (read > 0) {
                  String json = StringUtils.bytesToUtf8(buffer, 0, read);
                  // Type 0 parses a UserProfile; any other value parses a ChannelSettings.
                  if (type == 0) {
                     profile = UserProfile.fromJsonString(json);
                  } else {
                     profile = ChannelSettings.fromJsonString(json);
                  }
               } else {
                  profile = null;
               }
            } else {
               profile = null;
            }
            file.close();
         } else {
            profile = null;
         }
      } else {
         profile = null;
      }

      if (profile == null) {
         synchronized (this.lock) {
            // List cleanup is skipped if the store changed or was cancelled in the meantime, but
            // the file is still deleted from the captured store.
            if (this.fileStore == fileStore && !cancelFlag.getFlag()) {
               ListUtils.removeSorted(loadedOrder, this.loadedEntries, currentKey);
               ListUtils.removeSorted(pendingOrder, this.pendingWrites, currentKey);
            }
         }
         fileStore.deleteFile(currentKey);
         return null;
      }
      // The name comes from the request, not from the file contents.
      profile.name = name;
      return profile;
   }

   /**
    * Adds a request only while a store exists and is not cancelled; requests queued during loading
    * are held back by drainQueue.
    */
   public final void enqueueRequest(String name, String category, int type, BaseUploader uploader, Object tag, BooleanHolder requestCancelFlag) {
      synchronized (this.lock) {
         if (this.fileStore != null) {
            BooleanHolder cancelFlag = this.cancelFlag;
            if (cancelFlag != null && !cancelFlag.getFlag()) {
               boolean wasEmpty = this.queuedRequests.isEmpty();
               this.queuedRequests.add(new InvertedEntry(name, category, type, uploader, tag, requestCancelFlag));
               // A drain is scheduled only when the queue was empty, because a running drain keeps
               // taking requests until the queue is empty.
               if (wasEmpty) {
                  TimerManager.getInstance().runOperation(() -> drainQueue(this), "run disk profile requests");
               }
            }
         }
      }
   }

   /**
    * Only the first call with an available store takes effect; an unavailable or already set store
    * just dispatches onReady. The cast requires a DirectoryFileStore.
    */
   public final void initialize(ScopedFileStore fileStore, @Nullable Scheduler scheduler, @Nullable Runnable onReady) {
      if (!((DirectoryFileStore) fileStore).isAvailable()) {
         TaskDispatcher.dispatch(onReady, scheduler);
         return;
      }
      synchronized (this.lock) {
         if (this.fileStore != null) {
            TaskDispatcher.dispatch(onReady, scheduler);
            return;
         }
         this.fileStore = fileStore;
         this.cancelFlag = new BooleanHolder(false);
         this.pendingWrites.clear();
         // Set before loading is scheduled, so reads and writes return early until loadFromDisk
         // finishes.
         this.initializing = true;
         TimerManager.getInstance().runOperation(() -> loadFromDisk(this, fileStore, scheduler, onReady), "disk profile cache init");
      }
   }

   public final void saveProfiles(@NonNull List<Peer> profiles, String category) {
      for (Peer profile : profiles) {
         this.saveProfile(profile, category);
      }
   }

   /**
    * Indexes the key under the lock, then writes the JSON file outside it and undoes the index if
    * the write fails; a stored key with the same item timestamp skips the save.
    */
   public final void saveProfile(@NonNull Peer profile, String category) {
      String name = profile.name;
      if (ImageUtils.isEmpty(name)) {
         return;
      }
      // The key carries the device time divided by 1000 as its fetch time, plus the profile's own
      // timestamp.
      String key = BooleanEntry.buildKey(name, category, !(profile instanceof UserProfile) ? 1 : 0, ServerClock.getDeviceTime() / 1000L, profile.getTimestamp());
      BaseComparator pendingOrder = BooleanEntry.pendingOrder();
      BaseComparator loadedOrder = BooleanEntry.loadedOrder();
      ScopedFileStore fileStore;
      String evictedKey;
      String replacedKey;
      label208: {
         synchronized (this.lock) {
            if (!this.initializing && this.fileStore != null) {
               BooleanHolder cancelFlag = this.cancelFlag;
               if (cancelFlag != null && !cancelFlag.getFlag()) {
                  fileStore = this.fileStore;
                  int index = this.loadedEntries.findIndex(loadedOrder, key);
                  evictedKey = null;
                  if (index >= 0 && index < this.loadedEntries.size()) {
                     Object existing = this.loadedEntries.get(index);
                     // A matching stored key with an equal timestamp means nothing changes; a
                     // different timestamp replaces the key in place and drops the old one from
                     // pendingWrites.
                     if (loadedOrder.compare(key, existing) == 0) {
                        replacedKey = (String) existing;
                        if (BooleanEntry.extractTimestamp(replacedKey) == profile.getTimestamp()) {
                           return;
                        }

                        ListUtils.removeSorted(pendingOrder, this.pendingWrites, replacedKey);
                        this.loadedEntries.set(index, key);
                     } else {
                        replacedKey = null;
                     }
                  } else {
                     replacedKey = null;
                  }
                  if (replacedKey == null) {
                     this.loadedEntries.insertAt(key, index);
                  }
                  ListUtils.addUniqueSorted(pendingOrder, this.pendingWrites, key);
                  break label208;
               }
            }

            return;
         }
      }

      JSONObject json = profile.toJson();
      // When writeFile fails, the key is removed from both lists, provided the store is unchanged.
      if (json != null && !fileStore.writeFile(key, StringUtils.toUtf8Bytes(json.toString()))) {
         synchronized (this.lock) {
            if (this.fileStore == fileStore) {
               ListUtils.removeSorted(pendingOrder, this.pendingWrites, key);
               ListUtils.removeSorted(loadedOrder, this.loadedEntries, key);
            }
         }
      }

      // A replacement leaves the count unchanged, so only the old file is deleted and no eviction
      // is needed.
      if (replacedKey != null) {
         fileStore.deleteFile(replacedKey);
         return;
      }

      // drop the oldest entry once the cache is over its limit
      synchronized (this.lock) {
         // Checked again under the lock because other saves may run during the write; each call
         // drops at most one key.
         if (this.fileStore == fileStore && this.loadedEntries.size() > MAX_ENTRIES) {
            evictedKey = (String) this.pendingWrites.get(0);
            this.pendingWrites.remove(0);
            ListUtils.removeSorted(loadedOrder, this.loadedEntries, evictedKey);
         }
      }

      if (evictedKey != null) {
         fileStore.deleteFile(evictedKey);
      }
   }

   /**
    * Returns once loading has finished or no store is set. Without a signal it waits on the lock
    * for loadFromDisk's notifyAll; with one it calls awaitTimeout(100L) between checks and returns
    * as soon as the signal is set.
    */
   public final void awaitIdle(Signal cancelSignal) {
      while (true) {
         synchronized (this.lock) {
            if (this.fileStore == null || !this.initializing) {
               return;
            }
            if (cancelSignal == null) {
               Signal lock = this.lock;
               try {
                  lock.wait(Long.MAX_VALUE);
               } catch (Throwable e) {
               }
            }
         }

         if (cancelSignal != null) {
            cancelSignal.awaitTimeout(100L);
            if (cancelSignal.isSet()) {
               return;
            }
         }
      }
   }

   /**
    * True once initialize has set a store, even while loading is still running.
    */
   public final synchronized boolean hasDiskCache() {
      return this.fileStore != null;
   }

   /**
    * True only after loadFromDisk has published its lists.
    */
   public final synchronized boolean isReady() {
      return this.fileStore != null && !this.initializing;
   }
}
