/*
 * Collects the manager's tags on the main thread and hands each value to a callback until stopped.
 */
package app.contacts.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

class UpsellTagManagerHelper(private val manager: TagManager) {
    private var scope: CoroutineScope? = null

    fun start(onTags: (Set<String>?) -> Unit) {
        // Cancelling the previous scope first keeps a repeated start from leaving two collectors
        // calling callbacks.
        scope?.cancel()
        scope = CoroutineScope(Dispatchers.Main).also {
            it.launch {
                manager.getTags().debounce(0L)
                    .collect { tags -> onTags(tags) }
            }
        }
    }

    /**
     * A StateFlow collection never ends by itself, so stop must be called to end it.
     */
    fun stop() {
        scope?.cancel()
        scope = null
    }
}
