/*
 * Builds the list row that shows one line about a call event at its server time. createView reuses
 * or inflates the history_call_status layout. It then picks a name and a string key from
 * item.readCount and item.isLive, and fills the localized template's %time% and %name%
 * placeholders. For live items the name comes from the DisplayNameProvider; otherwise it is the
 * localized "contacts_you".
 */
package app.history4

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.core.ServerClock
import app.history2.BaseItem
import app.language.TextFormatter
import com.ibnux.banten.R
import com.seldezo.ui.ModeListItem

/**
 * Status item of a call (started, ended, accepted or returned)
 */
class CallStatusItem(
    private val locale: TextFormatter,
    private val displayNames: DisplayNameProvider,
    private val item: BaseItem,
    private val enabled: Boolean,
) : ModeListItem() {
    /**
     * The constant 6 keeps these rows apart from other row kinds, such as TruncationItem's 5.
     */
    override fun getViewType(): Int = 6

    override fun isEnabled(): Boolean = enabled

    override fun createView(view: View?, parent: ViewGroup?): View? {
        // The context comes from the parent first and then from the recycled view; with neither,
        // nothing is inflated and null is returned.
        val context = parent?.context ?: view?.context
        var v = view
        if (v == null && context != null) {
            // attachToRoot is false, so the parent only supplies layout params and the list
            // attaches the row itself.
            v = LayoutInflater.from(context)?.inflate(
                R.layout.history_call_status,
                parent,
                false
            )
        }
        v?.findViewById<TextView>(R.id.text)?.apply {
            // Only these four readCount values produce text. Any other value sets the text to
            // null, which also clears text left on a recycled view.
            text = when (item.readCount) {
                131072, 2097152, 1048576, 65536 -> {
                    var name: String? = null
                    val statusText: String
                    when (item.readCount) {
                        // call ended
                        131072 -> {
                            // A live entry with no author leaves name null. That selects
                            // dispatch_call_ended_time and skips the %name% replacement below.
                            if (item.isLive) {
                                if (item.author != null) {
                                    name = displayNames.createContactItem(item).label
                                }
                            } else {
                                name = locale.lookupString("contacts_you")
                            }
                            statusText = if (name == null) "dispatch_call_ended_time" else "history_call_ended_in_time"
                        }

                        // call accepted
                        1048576 -> {
                            name = if (item.isLive) {
                                displayNames.createContactItem(item).label
                            } else {
                                locale.lookupString("contacts_you")
                            }
                            statusText = "history_call_accept_in_time"
                        }

                        // call returned
                        2097152 -> {
                            name = if (item.isLive) {
                                displayNames.createContactItem(item).label
                            } else {
                                locale.lookupString("contacts_you")
                            }
                            statusText = "history_call_return_in_time"
                        }

                        // call started
                        else -> {
                            // Only 65536 reaches this branch, because the outer when already
                            // filtered the values. A live start uses the message item's label and
                            // history_called_in_time.
                            name = if (item.isLive) {
                                displayNames.createMessageItem(item).label
                            } else {
                                locale.lookupString("contacts_you")
                            }
                            statusText = if (item.isLive) {
                                "history_called_in_time"
                            } else {
                                "history_call_started_in_time"
                            }
                        }
                    }
                    val status = locale.lookupString(statusText)
                    // The timestamp is converted with ServerClock.toServerTime before formatting,
                    // so the shown time follows server time.
                    val time = ServerClock.formatTime(ServerClock.toServerTime(item.timestamp))
                    // The match is case-sensitive, and a template without a placeholder is left as
                    // is. For example, "%name% ended at %time%" with name "You" and time "10:05"
                    // gives "You ended at 10:05".
                    status.replace("%time%", time, false).let {
                        if (name == null) it else it.replace("%name%", name, false)
                    }
                }
                else -> null
            }
        }
        // UI Mode
        setMode(mode, v)
        return v
    }

    /**
     * Rows match on timestamp alone, so two status items with equal timestamps but different
     * readCount values count as the same row.
     */
    override fun matches(other: ModeListItem?): Boolean {
        return other is CallStatusItem && other.item.timestamp == item.timestamp
    }
}
