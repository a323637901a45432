/*
 * Holds one load request for a contact name and kind, whose result goes to a weakly held callback
 * and is then forwarded along a chain of follow-up requests. setResult stores one acquired
 * resource. finish takes that resource out, delivers it to this request and every chained one, and
 * then releases it; if no result was set, it delivers a failure instead. A guard whose flag is set
 * suppresses delivery.
 */
package app.profile2

import app.contacts.model.ContactNames
import app.util2.BooleanHolder
import java.lang.ref.WeakReference
import java.util.Locale

class LoadRequest {
    val kind: Int
    val contactName: String
    val contactHash: String
    val label: String?
    private val guard: BooleanHolder?
    var state: Int
    var timestamp: Long
    private var callback: WeakReference<LoadCallback>? = null
    private var target: WeakReference<Any>? = null
    private var result: ReferencedResource? = null
    private var next: LoadRequest? = null
    /**
     * Only the second constructor sets this, and requests built that way have no callback, target
     * or guard.
     */
    val saveData: ByteArray?

    constructor(
        contactName: String,
        contactHash: String,
        kind: Int,
        timestamp: Long,
        label: String?,
        callback: LoadCallback?,
        target: Any?,
        guard: BooleanHolder?
    ) {
        this.state = 1
        this.contactName = contactName
        this.contactHash = contactHash
        this.kind = kind
        this.timestamp = timestamp
        this.label = label
        this.saveData = null
        this.guard = guard
        if (callback != null) {
            this.callback = WeakReference(callback)
        }
        if (target != null) {
            this.target = WeakReference(target)
        }
    }

    constructor(contactName: String, contactHash: String, kind: Int, timestamp: Long, saveData: ByteArray) {
        this.state = 1
        this.contactName = contactName
        this.contactHash = contactHash
        this.kind = kind
        this.timestamp = timestamp
        label = null
        this.saveData = saveData
        guard = null
    }

    private fun deliver(data: ReferencedResource?) {
        // Callback and target are dropped even when delivery is suppressed or the callback was
        // collected, so each request reports at most once.
        if ((guard == null) || !guard.flag) {
            val cb = if (callback != null) callback!!.get() else null
            if (cb != null) {
                val obj = if (target != null) target!!.get() else null
                if (data != null) {
                    cb.onLoaded(obj, kind, contactName, data)
                } else {
                    cb.onFailed(obj, kind, contactName)
                }
            }
        }
        callback = null
        target = null
        next?.deliver(data)
        next = null
    }

    /**
     * Appends to the end of the chain. A ready request already in the chain is detached and
     * replaced by the new one, and the exact instance that is already next is not added twice.
     */
    fun chain(next: LoadRequest) {
        val current = this.next
        if (next === current) return
        if (current == null) {
            this.next = next
        } else if (current.isReady) {
            current.detach()
            this.next = next
        } else {
            current.chain(next)
        }
    }

    fun detach() {
        next?.detach()
        callback = null
        target = null
        next = null
    }

    /**
     * True only when this request and every one after it have a guard whose flag is set, meaning
     * none of them would be delivered to.
     */
    val isReady: Boolean
        get() {
            val following = next
            return ((guard != null) && guard.flag) &&
                    ((following == null) || following.isReady)
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is LoadRequest) {
            return false
        }
        // Any nonzero kind counts as the same category, so kinds 1 and 2 compare equal for the
        // same name.
        return ((kind == KIND_DEFAULT) == (other.kind == KIND_DEFAULT)) &&
                ContactNames.namesEqual(contactName, other.contactName)
    }

    override fun hashCode(): Int {
        // Hashes what equals compares: the lowercased name and the kind category.
        return contactName.lowercase(Locale.ROOT).hashCode() * 31 + (kind == KIND_DEFAULT).hashCode()
    }

    fun finish() {
        // The result is taken and cleared under the lock, so a concurrent setResult cannot swap it
        // during delivery. The release afterwards balances the acquire made in setResult.
        val result = synchronized(this) { this.result.also { this.result = null } }
        deliver(result)
        if (result != null) {
            result.release()
        }
    }

    fun setResult(data: ReferencedResource?) {
        synchronized(this) {
            if (result != null) {
                result!!.release()
            }
            // A null argument throws here, after the previous result has already been released.
            data!!.acquire()
            result = data
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(if (kind == KIND_DEFAULT) "user " else "channel ")
        sb.append(contactName)
        return sb.toString()
    }

    companion object {
        val KIND_DEFAULT = 0
    }
}
