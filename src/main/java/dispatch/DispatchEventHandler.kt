/*
 * Records dispatch call lifecycle events into the current message history. Every callback ignores
 * channels whose call store is missing or not sequential, then fetches the history from the
 * supplier and does nothing when it is null. Each builds a CallHistoryEntry with a type value, the
 * caller's display name and, in some callbacks, the dispatcher. Some first try createCallMessage
 * and pass the entry to removeChat only when that returns null. Others pass the entry to
 * removeChat directly.
 */
package dispatch

import app.calls.Call
import app.calls.CallChannel
import app.calls.CallContext
import app.calls.CallListener
import app.calls.CallTransfer
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.core.ServerClock
import app.history2.CallHistoryEntry
import app.history2.MessageHistory
import app.ui.AppGlobals

class DispatchEventHandler(
    private val environment: CallContext,
    private val sessionSupplier: () -> MessageHistory?
) : CallListener {
    /**
     * The != true test also skips a null call store. For the author name, authorName is used when
     * non-empty, otherwise the formatted name of call.user. For example, authorName "" becomes
     * null through ifEmpty and falls through to formatName.
     */
    override fun onCallCreated(channel: CallChannel, call: Call) {
        if (channel.callStore?.sequential != true) {
            return
        }
        val s: MessageHistory? = sessionSupplier()
        if (s != null) {
            s.removeChat(
                CallHistoryEntry(
                    131072,
                    channel,
                    call.user,
                    call.authorName.orEmpty().ifEmpty { null } ?: AppGlobals.displayNames.formatName(call.user, null, false),
                    null,
                    true,
                    call.id,
                    ServerClock.getDeviceTime()
                )
            )
        }
    }

    /**
     * Uses the call's first timestamp and names the dispatcher. createCallMessage is tried with no
     * author, a false flag and -1 as the time, and the entry goes to removeChat only if that
     * returns null.
     */
    override fun onCallTaken(channel: CallChannel, call: Call) {
        if (channel.callStore?.sequential != true) {
            return
        }
        val s: MessageHistory? = sessionSupplier()
        if (s != null) {
            val callHistoryEntryA: CallHistoryEntry = CallHistoryEntry(65536, channel, call.user, call.authorName.orEmpty().ifEmpty { null } ?: AppGlobals.displayNames.formatName(call.user, null, false), ChannelUser.FACTORY.createUserWithDisplayName(call.dispatcher, AppGlobals.displayNames.formatName(call.dispatcher, null, false)), false, call.id, call.firstTimestamp)
            if (s.createCallMessage(65536, call.id, callHistoryEntryA.text, null, false, -1L) == null) {
                s.removeChat(callHistoryEntryA)
            }
        }
    }

    /**
     * Unlike onCallTaken, this names no dispatcher and passes the entry's author name, true and
     * the entry's sent time to createCallMessage.
     */
    override fun onCallUpdated(channel: CallChannel, call: Call) {
        if (channel.callStore?.sequential != true) {
            return
        }
        val s: MessageHistory? = sessionSupplier()
        if (s != null) {
            val callHistoryEntryA: CallHistoryEntry = CallHistoryEntry(65536, channel, call.user, call.authorName.orEmpty().ifEmpty { null } ?: AppGlobals.displayNames.formatName(call.user, null, false), null, true, call.id, call.firstTimestamp)
            if (s.createCallMessage(65536, call.id, callHistoryEntryA.text, callHistoryEntryA.author?.getName(), true, callHistoryEntryA.getTimeSentMs()) == null) {
                s.removeChat(callHistoryEntryA)
            }
        }
    }

    /**
     * Stamped with the device time. The flag negates a case-insensitive match between the current
     * account's display name and the call's dispatcher, so it is false when the two match.
     */
    override fun onCallEnded(channel: CallChannel, call: Call) {
        if (channel.callStore?.sequential != true) {
            return
        }
        val s: MessageHistory? = sessionSupplier()
        if (s != null) {
            s.removeChat(CallHistoryEntry(1048576, channel, call.user, call.authorName.orEmpty().ifEmpty { null } ?: AppGlobals.displayNames.formatName(call.user, null, false), ChannelUser.FACTORY.createUserWithDisplayName(call.dispatcher, AppGlobals.displayNames.formatName(call.dispatcher, null, false)), !Contact.equalsIgnoreCase(this.environment.accountStore.getCurrentAccount()?.getDisplayName(), call.dispatcher), call.id, ServerClock.getDeviceTime()))
        }
    }

    /**
     * After the main entry, each transfer from resolveTransferDispatchers gets its own entry with
     * that transfer's dispatcher and timestamp, falling back to the device time when the timestamp
     * is null; a null list adds nothing.
     */
    override fun onCallAnswered(channel: CallChannel, call: Call) {
        if (channel.callStore?.sequential != true) {
            return
        }
        val s: MessageHistory? = sessionSupplier()
        if (s != null) {
            val callHistoryEntryA: CallHistoryEntry = CallHistoryEntry(65536, channel, call.user, call.authorName.orEmpty().ifEmpty { null } ?: AppGlobals.displayNames.formatName(call.user, null, false), null, true, call.id, call.firstTimestamp)
            if (s.createCallMessage(65536, call.id, callHistoryEntryA.text, callHistoryEntryA.author?.getName(), true, -1L) == null) {
                s.removeChat(callHistoryEntryA)
            }
            val transferList: Iterable<CallTransfer>? = call.resolveTransferDispatchers()
            if (transferList != null) {
                for (dispatchTransfer in transferList) {
                    val callHistoryEntryB: CallHistoryEntry = CallHistoryEntry(2097152, channel, call.user, call.authorName.orEmpty().ifEmpty { null } ?: AppGlobals.displayNames.formatName(call.user, null, false), ChannelUser.FACTORY.createUserWithDisplayName(dispatchTransfer.dispatcher, AppGlobals.displayNames.formatName(dispatchTransfer.dispatcher.orEmpty(), null, false)), true, call.id, dispatchTransfer.timestamp ?: ServerClock.getDeviceTime())
                    if (s.createCallMessage(2097152, call.id, callHistoryEntryB.text, callHistoryEntryB.author?.getName(), true, callHistoryEntryB.getTimeSentMs()) == null) {
                        s.removeChat(callHistoryEntryB)
                    }
                }
            }
        }
    }

    /**
     * Same entry type as onCallCreated, but with the flag false and no dispatcher.
     */
    override fun onCallRemoved(channel: CallChannel, call: Call) {
        if (channel.callStore?.sequential != true) {
            return
        }
        val s: MessageHistory? = sessionSupplier()
        if (s != null) {
            s.removeChat(CallHistoryEntry(131072, channel, call.user, call.authorName.orEmpty().ifEmpty { null } ?: AppGlobals.displayNames.formatName(call.user, null, false), null, false, call.id, ServerClock.getDeviceTime()))
        }
    }
}
