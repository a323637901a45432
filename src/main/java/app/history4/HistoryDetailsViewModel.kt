/*
 * Works out the title, description, link label and link type for the history details view. It uses
 * the item list, the load state, a retention setting and a permission check. update clears every
 * output, then fills in exactly one case. The object registers itself as an Action on the
 * retention entry, so a change to that entry posts the listener callback through the scheduler.
 * Passing null to setListener detaches it from the entry again.
 */
package app.history4

import app.core.Scheduler
import app.history2.LoadState
import app.language.TextFormatter
import app.settings2.Action
import app.settings2.SettingEntry
import java.util.concurrent.TimeUnit

class HistoryDetailsViewModel(private val localizer: TextFormatter, private val scheduler: Scheduler) : Action {

    class PermissionStatus(
        private val granted: Boolean,
        private val permanentlyDenied: Boolean
    ) {
        val isGranted get() = granted
        val isPermanentlyDenied get() = permanentlyDenied
    }

    /**
     * The retention entry this object is currently registered on; update swaps the registration
     * when a different entry is passed.
     */
    private var retentionState: SettingEntry<Int>? = null
    private var loaded = false
    private var valid = false
    private var itemsAvailable = false
    private var listener: ((HistoryDetailsViewModel) -> Unit)? = null

    var title: String? = null
        private set

    var description: String? = null
        private set

    var linkLabel: String? = null
        private set

    var linkType = 0
        private set

    val hasItems get() = itemsAvailable

    val isReady get() = loaded

    val isValid get() = valid

    /**
     * Clearing the listener also unregisters from the retention entry, so the next update with
     * that entry registers again.
     */
    fun setListener(l: ((HistoryDetailsViewModel) -> Unit)?) {
        listener = l
        if (l == null) {
            retentionState?.removeListener(this)
            retentionState = null
        }
    }

    /**
     * Runs when the retention entry notifies. The listener is read only when the posted task
     * executes, so clearing it before then skips the callback.
     */
    override fun run() {
        scheduler.post { listener?.invoke(this) }
    }

    fun update(
        items: List<*>?,
        loadState: LoadState?,
        retention: SettingEntry<Int>?,
        hasChannel: Boolean,
        permission: () -> PermissionStatus
    ) {
        title = null
        description = null
        linkLabel = null
        linkType = 0
        loaded = false
        itemsAvailable = false
        // Re-registering only when the entry changes keeps this object from being added twice to
        // the same entry.
        if (retention != retentionState) {
            retentionState?.removeListener(this)
            retentionState = retention
            retention?.addListener(this)
        }
        // Items are valid when they are null, or when there is exactly one item with a channel or
        // none without one. For example, two items with a channel are invalid, and only the
        // retention text is shown.
        val itemsValid = items == null || items.size == if (hasChannel) 1 else 0
        valid = itemsValid
        if (!itemsValid) {
            updateFromRetention(retention)
        } else {
            // The four load states take priority; retention decides the text only when loadState
            // matches none of them.
            val retentionValue = retention?.value
            loaded = true
            itemsAvailable = false
            when {
                loadState == LoadState.OFF -> {
                    title = localizer.lookupString("details_history_error")
                    description = localizer.lookupString("details_history_disabled_description")
                    // Link type 3, the disabled-history link, is offered only when there is no
                    // retention entry or its value is 0.
                    if (retention == null || retention.value == 0) {
                        linkLabel = localizer.lookupString("details_history_disabled_link")
                        linkType = 3
                    }
                }
                loadState == LoadState.UNAVAILABLE -> {
                    // The permission lambda is evaluated only for the UNAVAILABLE state.
                    val permissionStatus = permission.invoke()
                    if (!permissionStatus.isGranted) {
                        title = localizer.lookupString("details_history_error")
                        description =
                            localizer.lookupString("details_history_unavailable_permission_description")
                        // Link type 2 is used for a permanently denied permission, and type 1 when
                        // it can still be requested.
                        if (permissionStatus.isPermanentlyDenied) {
                            linkLabel =
                                localizer.lookupString("details_history_unavailable_permission_link")
                            linkType = 2
                        } else {
                            linkLabel =
                                localizer.lookupString("details_history_grant_permission_link")
                            linkType = 1
                        }
                    } else {
                        title = localizer.lookupString("details_history_unavailable")
                    }
                }
                loadState == LoadState.LOADING -> {
                    title = localizer.lookupString("details_history_loading")
                }
                loadState == LoadState.ERROR -> {
                    title = localizer.lookupString("details_history_error")
                }
                // Only a retention value of -2 shows the empty title; a missing entry or any other
                // value falls through to the retention text.
                retentionValue == null || retentionValue != -2 -> {
                    updateFromRetention(retention)
                }
                else -> {
                    title = localizer.lookupString("details_history_empty")
                }
            }
        }
    }

    /**
     * Converts the retention hours to whole days, truncating. For example, 72 gives "3 days", 30
     * gives "1 day", and 12 stays as 12 hours. A value of -1 selects the deleted-on-sign-out text
     * instead.
     */
    private fun updateFromRetention(retention: SettingEntry<Int>?) {
        title = null
        val retentionValue = retention?.value ?: -2
        description = if (retentionValue == -1) {
            localizer.lookupString("details_history_deleted_on_sign_out")
        } else {
            val delta = TimeUnit.HOURS.toDays(retentionValue.toLong())
            val format = localizer.lookupString("details_history_older_deleted")
            if (delta == 0L) {
                format.format(retentionValue, localizer.lookupString("history_time_unit_hours"))
            } else if (delta == 1L) {
                format.format(delta, localizer.lookupString("history_time_unit_day"))
            } else {
                format.format(delta, localizer.lookupString("history_time_unit_days"))
            }
        }
        linkLabel = if (retention == null || retention.value == 0) {
            localizer.lookupString("details_history_disabled_link")
        } else {
            null
        }
        linkType = if (retention == null || retention.value == 0) {
            3
        } else {
            0
        }
        // loaded is cleared even when this runs from the valid-items branch, so isReady is then
        // false; hasItems is false only for -2 or a missing entry.
        loaded = false
        itemsAvailable = retentionValue != -2
    }
}
