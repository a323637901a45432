/*
 * Queues picture loads by name and feeds them to a single LoaderThread, which it starts on demand
 * and wakes when more work arrives. A request for a name that is already loading or queued,
 * matched ignoring case, is merged into that load instead of being queued again. Loaded bytes come
 * from the key-value store and are wrapped as an acquired resource.
 */
package app.profile2

import android.os.SystemClock
import app.core.BaseTask
import app.core.Signal
import app.core2.ImageHolder
import app.ui.KeyValueStore
import app.util2.StringUtils
import java.lang.ref.WeakReference

class PictureLoader(
    private val storage: KeyValueStore
) {
    internal val lock = Signal()
    internal val queue = ArrayList<PendingLoad>()
    /**
     * The load the thread is working on; clearing it makes the thread discard that load's result.
     */
    internal var current: PendingLoad? = null
    private var loaderThread: BaseTask? = null
    internal var callback: WeakReference<LoadCallback>? = null
    internal var target: WeakReference<Any>? = null

    fun request(name: String, cachedImage: String, pictureSize: Int) {
        val load =
            PendingLoad(
                name,
                cachedImage,
                storage,
                pictureSize
            )
        synchronized(lock) {
            // Merging into the running load first means a duplicate is served by that load rather
            // than loaded again.
            if (current != null && current!!.tryMerge(load)) {
                return
            }
            for (pendingLoad in queue) {
                if (pendingLoad.tryMerge(load)) {
                    return
                }
            }
            queue.add(load)
            if (loaderThread == null) {
                loaderThread = LoaderThread(this)
                loaderThread!!.startTask()
            } else {
                lock.wakeAll()
            }
        }
    }

    fun setCallback(callback: LoadCallback?) {
        this.callback = if (callback != null) WeakReference(callback) else null
        target = null
    }

    internal fun clearLoaderThread() {
        loaderThread = null
    }

    internal class PendingLoad(
        val name: String,
        private val key: String,
        private val storage: KeyValueStore,
        private val pictureSize: Int
    ) {
        private var next: PendingLoad? = null
        private val callback: WeakReference<LoadCallback>? = null
        private val target: WeakReference<Any>? = null

        /**
         * Appends to the end of this load's chain. The nested return value is ignored because the
         * names already matched.
         */
        fun tryMerge(pendingLoad: PendingLoad): Boolean {
            val result = StringUtils.compareIgnoreCase(pendingLoad.name, name)
            if (result != 0) return false
            if (next == null) {
                next = pendingLoad
            } else {
                next!!.tryMerge(pendingLoad)
            }
            return true
        }

        fun deliver(result: ReferencedResource) {
            val cb = if (callback != null) callback!!.get() else null
            val tgt = if (target != null) target!!.get() else null
            next?.deliver(result)
            cb?.onLoaded(tgt, 0, name, result)
        }

        fun load(): ReferencedResource {
            // Missing bytes yield an empty resource, without the acquire made on the success path.
            val data = storage.getBytes(key) ?: return ReferencedResource()
            val image = ImageHolder(data, pictureSize)
            val result = ReferencedResource(image, "account $name", SystemClock.elapsedRealtime())
            result.acquire()
            return result
        }
    }
}
