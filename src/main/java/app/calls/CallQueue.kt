/*
 * Keeps a locked list of calls with one active call id and emits the active call through
 * observable whenever it is set or updated. submit merges a call by id and returns a numeric code
 * for the caller, and the other mutators rebuild or shrink the list. Each mutator ends with
 * recount, which counts ringing calls only in sequential mode and feeds the change into limiter.
 */
package app.calls

import app.core.CounterState
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.core.Observable

class CallQueue(private val calls: MutableList<Call> = ArrayList()) : List<Call> by calls {
    /**
     * Emits only to current subscribers; late subscribers get no replay.
     */
    private val callSubject = PublishSubject.create<Call>()
    val observable: Observable<Call> = callSubject
    var sequential: Boolean = false
    /**
     * sequential is still false when this runs, so the count starts at 0 and only recount changes
     * it afterwards.
     */
    var readyCount: Int = if (sequential) count { it.status == CallStatus.RINGING } else 0
        private set
    var activeId: Long = -1
        private set
    var limiter: CounterState? = null

    // Counts recorded by addPending for calls that are not in the queue yet.
    private val pendingIds = HashMap<Long, Int>()

    fun copyFrom(other: CallQueue) {
        // Copying from itself would clear the list before reading it, so that case returns early.
        if (other === this) {
            return
        }

        // Calls made inside, such as activate, lock the same monitor again, which JVM monitors
        // allow.
        synchronized(this) {
            calls.clear()
            calls.addAll(other)
            sequential = other.sequential
            activate(other.activeId)
            recount()
        }
    }

    fun findActive(): Call? {
        synchronized(this) { return calls.firstOrNull { it.id == activeId } }
    }

    fun findFirst(predicate: (Call) -> Boolean): Call? {
        synchronized(this) {
            return firstOrNull(predicate)
        }
    }

    fun activate(id: Long) {
        synchronized(this) {
            activeId = id
            // Nothing is emitted when no stored call has this id.
            findActive()?.let(callSubject::onNext)
        }
    }

    fun reset() {
        synchronized(this) {
            calls.clear()
            activate(-1)
            recount()
        }
    }

    fun addPending(id: Long) {
        synchronized(this) {
            val count = pendingIds[id] ?: 0
            pendingIds[id] = count + 1
        }
    }

    // Merges the call into the queue and returns an action code for the caller.
    fun submit(call: Call): Int {
        synchronized(this) {
            val index = indexOfFirst { it.id == call.id }
            if (index < 0) {
                if (call.status == CallStatus.DESTROYED) return 0
                if (sequential && (call.status == CallStatus.ANSWERED || call.status == CallStatus.RINGING)) {
                    call.markAnswered()
                }

                calls.add(call)

                // Apply the count recorded by addPending before the call arrived.
                pendingIds.remove(call.id)?.let {
                    call.messageCount = it
                }

                if (!sequential) {
                    // Without sequential handling the newly added call becomes the active one.
                    activate(call.id)
                }
                recount()
                // In sequential mode a new call returns 2 or 1 only while ringing and the active
                // call is not answered, 2 when resolveTransferDispatchers gives a value; any other
                // new call returns 0, while non-sequential new calls return 1.
                if (sequential) {
                    if (call.status == CallStatus.RINGING &&
                            findActive()?.status != CallStatus.ANSWERED) {
                        if (call.resolveTransferDispatchers() != null) return 2
                        return 1
                    }
                    return 0
                }
                return 1
            }

            // For a known id, status, reason and dispatcher are copied onto the stored instance,
            // so holders of that instance see the change.
            val oldStatus = this[index].status
            val status = call.status
            this[index].run {
                this.status = call.status
                this.reason = call.reason
                this.dispatcher = call.dispatcher
            }
            recount()

            if (call.id == activeId) {
                // Emits the incoming object, not the stored instance.
                callSubject.onNext(call)
            }

            if (oldStatus == status) {
                return 0
            }

            // Example: sequential, call 7 stored RINGING, active call 3 ANSWERED; submitting 7 as
            // ANSWERED marks it answered and returns 0, whereas without sequential it returns 4.
            when (status) {
                CallStatus.RINGING -> return if (sequential) 2 else 0
                CallStatus.ANSWERED -> {
                    this[index].markAnswered()
                    if (sequential) {
                        if (call.id == activeId) {
                            return 0
                        }

                        if (findActive()?.status == CallStatus.ANSWERED) {
                            return 0
                        }
                    }
                    return 4
                }
                CallStatus.DESTROYED -> {
                    if (call.id == activeId) {
                        this[index].markEnded()
                    }
                    return 3
                }
                CallStatus.ENDED -> {
                    return 5
                }
                else -> {
                    return 0
                }
            }
        }
    }

    fun removeById(id: Long): Boolean =
        synchronized(this) {
            // The active call is read before removal so that, if removed, it can still be emitted
            // as DESTROYED after activeId is cleared; the result tells whether any call was
            // removed.
            findActive().let { activeCall ->
                calls.removeAll { it.id == id }.also {
                    if (activeId == id) {
                        activate(-1)
                        if (activeCall != null) {
                            activeCall.status = CallStatus.DESTROYED
                            callSubject.onNext(activeCall)
                        }
                    }
                    recount()
                }
            }
        }

    fun replaceCalls(list: List<Call>) {
        synchronized(this) {
            // Passing the backing list itself would clear it, so that is skipped; activeId is kept
            // and matches whichever new call has that id.
            if (calls !== list) {
                calls.clear()
                calls.addAll(list)
                findActive()?.let(callSubject::onNext)
                recount()
            }
        }
    }

    /**
     * Example: readyCount 2 and three calls now ringing gives newCount 3, so limiter's count grows
     * by 1; limiter receives only differences.
     */
    private fun recount() {
        if (!sequential) {
            return
        }

        val oldCount = readyCount
        val newCount = count { it.status == CallStatus.RINGING }
        readyCount = newCount
        limiter?.run {
            count += newCount - oldCount
        }
    }
}
