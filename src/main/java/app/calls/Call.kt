/*
 * Holds one call's identity, status, dispatcher, messages and transfers, along with device-clock
 * marks for when it was created, answered and ended. The constructor derives firstTimestamp and
 * messageCount from the lists it is given. The copy constructor rebuilds the call from the same
 * fields and also carries over the answered and ended marks. Equality and hashing ignore reason,
 * the counter and the clock marks.
 */
package app.calls

import app.core.ServerClock
import app.message.BaseMessage
import kotlin.math.min

class Call {
    val id: Long
    val user: String
    val authorName: String?
    val messages: List<BaseMessage>

    @CallStatus
    var status: Int

    var dispatcher: String
    var reason: String? = null

    private val transfers: List<CallTransfer>
    val firstTimestamp: Long
    /**
     * Starts at messages.size and grows only through bumpMessageCount, so it can exceed the size
     * of the list.
     */
    var messageCount: Int

    /** Device-clock time at which this object was created.  */
    private val createdAt: Long

    /** Device-clock time set by [markAnswered], -1 until then.  */
    var answeredAt: Long = -1
        private set

    /** Device-clock time set by [markEnded], -1 until then.  */
    var endedAt: Long = -1
        private set

    constructor(
        id: Long,
        @CallStatus
        status: Int,
        user: String,
        dispatcher: String,
        authorName: String? = null,
        messages: List<BaseMessage> = emptyList(),
        transfers: List<CallTransfer> = emptyList()
    ) {
        this.id = id
        this.status = status
        this.user = user
        this.dispatcher = dispatcher
        this.authorName = authorName
        this.messages = messages
        this.transfers = transfers

        // Takes the last transfer's timestamp, or the id when there are no transfers or that
        // timestamp is null, and then keeps the smaller of that and the last message's timestamp;
        // with no messages, MAX_VALUE leaves the first value. E.g. id 500, no transfers and a last
        // message at 300 give 300.
        val firstTimestamp = transfers.lastOrNull()?.timestamp ?: id
        this.firstTimestamp = min(firstTimestamp, messages.lastOrNull()?.timestamp ?: Long.MAX_VALUE)
        this.messageCount = messages.size
        this.createdAt = ServerClock.getDeviceTime()
    }

    /**
     * reason is not copied and starts null, and messageCount is recomputed from the list instead
     * of being taken from call.
     */
    constructor(call: Call) : this(call.id, call.status, call.user, call.dispatcher, call.authorName, call.messages, call.transfers) {
        this.answeredAt = call.answeredAt
        this.endedAt = call.endedAt
    }

    /**
     * Returns the timestamp of the last message in this call,
     * or the local creation time if there are no messages.
     */
    fun getLastMessageTimestamp(): Long {
        return messages.lastOrNull()?.timestamp ?: createdAt
    }

    /**
     * Returns null for zero or one transfer. Otherwise the result holds only transfers whose
     * dispatcher is null or empty and whose preceding entry has one, each rebuilt with that
     * preceding dispatcher and its own timestamp. E.g. [A at 1, empty at 2, empty at 3] gives [A
     * at 2], because the third entry looks at the unfilled second.
     */
    fun resolveTransferDispatchers(): List<CallTransfer>? {
        if (transfers.size <= 1) {
            return null
        }

        // if the dispatcher is empty, take it from the previous entry when that one has one

        val list = transfers.mapIndexedNotNull { i, transfer ->
            val lastDispatcher = transfer.dispatcher
            if (lastDispatcher.isNullOrEmpty() && (i > 0)) {
                val previousValid = transfers[i - 1].dispatcher
                if (previousValid.isNullOrEmpty()) {
                    return@mapIndexedNotNull null
                }

                return@mapIndexedNotNull CallTransfer(previousValid, transfer.timestamp)
            }

            null
        }

        return list
    }

    /**
     * Skips the increment only when from matches the id of a message already in the list; a null
     * from always counts.
     */
    fun bumpMessageCount(from: Int?) {
        if (from != null) {
            if (messages.any { it.id == from }) {
                return
            }
        }

        messageCount++
    }

    fun markAnswered() {
        answeredAt = ServerClock.getDeviceTime()
    }

    fun markEnded() {
        endedAt = ServerClock.getDeviceTime()
    }

    /**
     * status is mutable and feeds the hash, so changing it on a call kept in a hashed collection
     * changes where that call hashes.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = result * 31 + status.hashCode()
        result = result * 31 + user.hashCode()
        result = result * 31 + dispatcher.hashCode()
        result = result * 31 + (authorName?.hashCode() ?: 0)
        result = result * 31 + messages.hashCode()
        result = result * 31 + transfers.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Call) return false
        if (id != other.id) return false
        if (status != other.status) return false
        if (user != other.user) return false
        if (dispatcher != other.dispatcher) return false
        if (authorName != other.authorName) return false
        if (messages != other.messages) return false
        if (transfers != other.transfers) return false
        return true
    }

    override fun toString(): String {
        return "$id from $user"
    }
}
