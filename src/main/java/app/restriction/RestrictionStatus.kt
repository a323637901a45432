/*
 * Holds whether a restriction is active, with an optional message. serverKey is the same constant
 * in every instance. So equality and hashing in practice depend only on isActive and message.
 */
package app.restriction

class RestrictionStatus(val isActive:Boolean, val message:CharSequence?) {
    val serverKey:CharSequence = "user_interactions"

    override fun equals(other:Any?):Boolean{
        if(this === other) return true
        if(other !is RestrictionStatus) return false
        if(isActive != other.isActive) return false
        if(serverKey != other.serverKey) return false
        // CharSequence equals isn't content-based across types, so a String and a builder with the
        // same text differ here.
        if(message != other.message) return false
        return true
    }

    override fun hashCode():Int{
        var r = if(isActive) 1 else 0
        r = 31 * r + serverKey.hashCode()
        r = 31 * r + (message?.hashCode() ?: 0)
        return r
    }

    override fun toString() = "OutgoingMessageRestrictionStatus(active=${isActive}, serverKey=${serverKey}, message=${message})"
}
