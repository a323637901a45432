/*
 * Buffers strings until run is called, then hands every buffered string to a TextListener in
 * insertion order. Both methods lock the queue, so additions and delivery never interleave.
 */
package app.background

import java.util.ArrayList

class PendingStrings(
    text: String?,
    private val events: TextListener,
) : Runnable {
    private val queue = ArrayList<String>()
    private var open = false

    init {
        queue.add(text ?: String())
    }

    fun addIfOpen(text: String?): Boolean =
        synchronized(queue) {
            if (open) false else queue.add(text ?: String())
        }

    override fun run() =
        synchronized(queue) {
            open = true

            queue.forEach { str ->
                events.onText(str)
            }
        }
}
