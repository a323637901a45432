/*
 * Runs the loader's worker loop. It takes the first queued load under the lock and loads it
 * outside the lock. Unless current was cleared meanwhile, it reports the data to merged loads and
 * to the loader's callback. The data is released after reporting in either case. When the queue is
 * still empty after waiting, the thread clears its slot and ends, so the next request starts a new
 * one.
 */
package app.profile2

import app.core.BaseTask

internal class LoaderThread internal constructor(private val pictureLoader: PictureLoader) : BaseTask("picture loader") {
    override fun execute() {
        while (true) {
            var data: ReferencedResource
            var current: PictureLoader.PendingLoad? = null
            synchronized(pictureLoader.lock) {
                if (pictureLoader.queue.isNotEmpty()) {
                    current = pictureLoader.queue.removeAt(0)
                    pictureLoader.current = current
                }
            }

            if (current != null) {
                data = current!!.load()
                val callbackRef = pictureLoader.callback
                val cancelled: Boolean
                synchronized(pictureLoader.lock) {
                    cancelled = pictureLoader.current == null
                    pictureLoader.current = null
                }
                if (!cancelled) {
                    current!!.deliver(data)
                    val cb = if (callbackRef != null) callbackRef.get() else null
                    if (cb != null) {
                        val tgt = if (pictureLoader.target != null) pictureLoader.target!!.get() else null
                        // Reported with kind 0, under the name of the load that was actually
                        // performed.
                        cb.onLoaded(tgt, 0, current!!.name, data)
                    }
                }
                data.release()
            }

            synchronized(pictureLoader.lock) {
                if (pictureLoader.queue.isEmpty()) {
                    pictureLoader.lock.awaitTimeout(5000)
                    if (pictureLoader.queue.isEmpty()) {
                        pictureLoader.clearLoaderThread()
                        return
                    }
                }
            }
        }
    }
}
