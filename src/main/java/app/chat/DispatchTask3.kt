/*
 * Runnable that picks one of three actions by id and receives untyped first and second arguments.
 * The caller must pass the types each branch casts to, or the cast throws.
 */
package app.chat

import com.seldezo.ui.ChatController
import com.seldezo.ui.MaxLinesTextWatcher

class DispatchTask3(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val id: Int) : Runnable {
    override fun run() {
        when(id) {
            0 -> {
                (first as MessageManager).onPlaybackEnded(second as IncomingMessage)
            }
            1 -> {
                SessionManager.resetUser(first as SessionManager, second as String)
            }
            else -> {
                // Any id other than 0 or 1 lands here. It scrolls the list by the header's current
                // height minus the watcher's earlier height, so 180 and 120 scroll down 60 px.
                // Nothing happens if either view is null.
                val detailsPanel = first as ChatController
                val textWatcher = second as MaxLinesTextWatcher
                val layout = ChatController.getHeaderLayout(detailsPanel)
                layout?.let {
                    val layoutHeight = layout.height
                    val listView = ChatController.getListView(detailsPanel)
                    listView?.let {
                        listView.scrollBy(0, layoutHeight - textWatcher.heightBefore)
                    }
                }
            }
        }
    }
}
