package app.dispatch

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.analytics.CallEventLogger
import app.calls.Call
import app.calls.CallChannel
import app.calls.CallContext
import app.calls.CallQueue
import app.calls.CallStatus
import app.calls.DispatchResult
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.message.ChatMessage
import app.navigation.Destination
import kotlin.math.max
import kotlin.math.min

class DispatchCallViewModel(environment: CallContext) : BaseContactViewModel(environment) {

    // Availability: `true` when the queue holds a call that can be dispatched.
    private val availabilityData = MutableLiveData<Boolean>()
    val availability: LiveData<Boolean> get() = availabilityData

    // All call view models available at this moment.
    private val itemsData = MutableLiveData<List<CallInfoViewModel>>()
    val items: LiveData<List<CallInfoViewModel>> get() = itemsData

    // Can we select a previous call in the queue?
    private val hasPreviousData = MutableLiveData<Boolean>()
    val hasPrevious: LiveData<Boolean> get() = hasPreviousData

    // Can we select a next queued call?
    private val hasNextData = MutableLiveData<Boolean>()
    val hasNext: LiveData<Boolean> get() = hasNextData

    private val multipleItemsData = MutableLiveData<Boolean>()
    val multipleItems: LiveData<Boolean> get() = multipleItemsData

    // Selected index and whether the pager should scroll to it.
    private val selectionData = MutableLiveData<Pair<Int, Boolean>>()
    val selection: LiveData<Pair<Int, Boolean>> get() = selectionData

    init {
        availabilityData.value = isAvailable(findChannel()?.callStore, false)
        itemsData.value = buildItems()
        hasPreviousData.value = false
        // Selection starts at 0, so a next item exists only with two or more items.
        hasNextData.value = (itemsData.value?.size ?: 0) > 1
        multipleItemsData.value = (itemsData.value?.size ?: 0) > 1
        // Start on the first item without scrolling.
        selectionData.value = Pair(0, false)
    }

    fun select(index: Int, scroll: Boolean) {
        // Clamps to the valid range. With 3 items, 5 becomes 2 and -1 becomes 0. With an empty
        // list the result is still 0.
        val i = max(0, min(index, (itemsData.value?.size ?: 1) - 1))
        hasPreviousData.value = i > 0
        hasNextData.value = i < (itemsData.value?.size ?: 0) - 1
        val old = selectionData.value
        // The selection is republished only when the index changes, so repeating the same index
        // never triggers another scroll.
        if ((old == null) || (i != old.first)) {
            selectionData.value = Pair(i, scroll)
        }
    }

    fun selectNext() {
        // Stepping past the last item clamps back to the last index.
        val index = (selectionData.value?.first ?: 0) + 1
        select(index, true)
    }

    fun selectPrevious() {
        // Without a selection this starts from 1, so the result is index 0.
        val index = (selectionData.value?.first ?: 1) - 1
        select(index, true)
    }

    override fun onShown() {
        // This is the call id at the current selection, taken before the list is rebuilt. It is -1
        // when nothing is selected.
        var itemCallId = itemsData.value?.getOrNull(selectionData.value?.first ?: 0)?.call?.id ?: -1L
        val updatedItems = buildItems()
        // The list is replaced only when it differs by equality, so observers such as the pager
        // adapter are not notified for an identical list.
        if (updatedItems != itemsData.value) {
            itemsData.value = updatedItems
        }
        // The current value is passed in so that availability stays frozen while suppressed.
        availabilityData.value = isAvailable(
            findChannel()?.callStore,
            availabilityData.value ?: false
        )
        multipleItemsData.value = updatedItems.size > 1

        // See if we have to highlight a specific queued call. If we're processing a call that
        // needs highlighting, do just that. If there's no such call, at least try to keep the
        // current selection.
        (environment.callManager.getStatus()?.getMessage()?.callId ?: itemCallId).also { activeCallId ->
            val index = updatedItems.indexOfFirst { item -> item.call?.id == activeCallId }
            // Scroll only when the highlighted call is not the one already selected.
            if (index >= 0) {
                select(index, activeCallId != itemCallId)
                return
            }
        }
        // This keeps the old index; select clamps it if the list has shrunk.
        select(selectionData.value?.first ?: 0, false)
    }

    override fun setPlaying(playing: Boolean) {
        // While playing, isAvailable keeps returning the previous availability.
        this.suppressed = playing
    }

    override fun isAllowed(
        channelUser: ChannelUser,
        logAs: CallEventLogger.CallMethod
    ): Boolean {
        // Moderators are never dispatched, and no callback runs for them.
        if (channelUser.isModerator) {
            return false
        }

        val channel = findChannel()
        if (channel == null) {
            environment.logger.warn("(DISPATCH) Attempted to select user ${channelUser.getName()} for an invalid channel")
            return false
        }

        // The outcome arrives later through the callback, not through this method's return value.
        environment.callState.requestCallAction(
            channel,
            channelUser.getName(),
            channelUser.avatar,
            { errorCode ->
                val logger = environment.findChannel(findChannel()?.getName())
                if (errorCode == null) {
                    // All good, open the talk screen of the channel.
                    environment.voiceService?.let {
                        it.isBuffering()
                    }

                    // This uses the channel captured when dispatching started, not a fresh lookup.
                    val destination = Destination.Talk(channel.getId())
                    environment.settings.navigate(destination, null)
                    logger?.logCallCreated(logAs, 1, channelUser.getName())
                } else {
                    // Show the error message.
                    environment.setEndpoint(
                        when (errorCode) {
                            DispatchResult.TAKEN -> {
                                // %name% becomes the display name (avatar), falling back to name, and to an empty
                                // string when both are null.
                                environment.eventBus.getString("dispatch_error_driver_in_call")
                                .replace("%name%", channelUser.avatar ?: channelUser.getName() ?: "")
                            }

                            DispatchResult.OTHER -> {
                                environment.eventBus.getString("dispatch_error_unknown")
                            }

                        },
                    )
                    logger?.logCallCreated(
                        logAs,
                        if (errorCode == DispatchResult.TAKEN) 2 else 3,
                        channelUser.getName()
                    )
                }
            })

        // The result is reported through the callback above.
        return true
    }

    override fun isMessageEnabled(message: ChatMessage): Boolean {
        // Without an active entry, no message is enabled.
        val messageId = environment.callManager.getStatus()
        ?.getMessage()?.callId ?: return false
        return itemsData.value?.let { list ->
            list.indexOfFirst { p -> p.call?.id == messageId }
        } ?: -1 >= 0
    }

    override fun onCleared() {
        super.onCleared()

        // Let every call view model release what it holds.
        itemsData.value?.let { list ->
            for (item in list) {
                // Each call view model is detached once the owner is cleared.
                item.detach()
            }
        }
    }

    // Checks whether a sequential queue holds any call that can be dispatched.
    private fun isAvailable(queue: CallQueue?, current: Boolean): Boolean {
        // While suppressed, availability is left exactly as it was.
        if (suppressed) {
            return current
        }

        // This needs a non-null, non-empty, sequential queue with at least one callable call.
        return !(queue == null || queue.isEmpty() || !queue.sequential) && queue.any { isCallable(it) }
    }

    private fun buildItems(): List<CallInfoViewModel> {
        // Build the list of call view models.
        val list = ArrayList<CallInfoViewModel>()
        val channel = findChannel()
        if (channel != null) {
            val queue = channel.callStore
            // A null queue yields no items, and so does a missing channel.
            val itemsToCreate = if (queue != null) {
                queue.filter { isCallable(it) }.map { call ->
                                CallInfoViewModel(channel, call, environment)
                }

            }else  {
                emptyList()
            }
            list.addAll(itemsToCreate)
        }
        return list
    }

    // Calls from the signed-in user are skipped.
    private fun isCallable(call: Call): Boolean {
        // Only status 1 qualifies, and calls whose user matches the account's display name are
        // excluded.
        return call.status == CallStatus.RINGING && !Contact.equalsIgnoreCase(
            call.user, environment.accountStore.getCurrentAccount()?.getDisplayName()
        )
    }

    private fun findChannel(): CallChannel? {
        // Returns null when the current selection is not a CallChannel.
        return environment.notifier.channel.getContact() as? CallChannel
    }

    // When `true` it means we must pretend the current button state is what matters
    // and not try to adjust it for call availability.
    private var suppressed = false

}
