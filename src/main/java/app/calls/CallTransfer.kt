/*
 * A value pairing an optional dispatcher with an optional timestamp; equality and hashing compare
 * both fields, so Call compares transfer lists by content.
 */
package app.calls

class CallTransfer(val dispatcher: String?, val timestamp: Long?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CallTransfer) return false
        if (dispatcher != other.dispatcher) return false
        if (timestamp != other.timestamp) return false
        return true
    }

    override fun hashCode(): Int {
        var result = dispatcher?.hashCode() ?: 0
        result = 31 * result + (timestamp?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DispatchCallTransfer(dispatcher=$dispatcher, ts=$timestamp)"
    }
}
