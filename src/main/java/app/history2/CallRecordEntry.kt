/*
 * Stores one call record as a BaseItem whose property API is keyed by small codes: 9 for the
 * started flag, 3 for the end state and 7 for the caller name. setIntProperty, setStringProperty
 * and setVoteId write these fields. getFlag, getString, getVoteId and the plain getters read them
 * back. hasIntProperty and hasRequiredProperty report which codes this type handles. The public
 * constructors differ only in the flag and state they pass to the private one.
 */
package app.history2

import app.contacts.model.ChannelUser

internal class CallRecordEntry : BaseItem {
    /**
     * Fixed value returned by getReadCount.
     */
    private val bufferSize: Int = 8192

    private var incoming: Boolean

    private var peer: ChannelUser? = null

    private var enabled3: Boolean = false

    private var callerName: String? = null

    private var state: ConnectionState? = null

    override fun setSource(value: ChannelUser?) {
        this.peer = value
    }

    override fun getFlag(code: Int): Int {
        when (code) {
            9 -> return (if (this.enabled3) 1 else 0)
            3 -> return ConnectionState.codeOf(this.state)
            else -> return 0
        }
    }

    override fun getString(type: Int): String? {
        when (type) {
            // A null caller name reads back as an empty string, never null.
            7 -> return if ((this.callerName != null)) this.callerName else ""
            else -> return super.getString(type)
        }
    }

    override fun setIntProperty(type: Int, value: Int) {
        when (type) {
            9 -> this.enabled3 = value != 0
            // Only value 1 maps to DISCONNECT; any other value, including 0, clears the state to
            // null.
            3 -> this.state = if ((value == 1)) ConnectionState.DISCONNECT else null
        }
    }

    override fun setStringProperty(type: Int, text: String?) {
        when (type) {
            7 -> this.callerName = text
            else -> super.setStringProperty(type, text)
        }
    }

    override fun setVoteId(value: String?) {
        this.callerName = value
    }

    fun getVoteId(): String? {
        return this.callerName
    }

    override fun hasIntProperty(code: Int): Boolean {
        return code == 9 || code == 3
    }

    override fun hasRequiredProperty(type: Int): Boolean {
        return type == 7 || super.hasRequiredProperty(type)
    }

    val connectionState: ConnectionState?
        get() = state

    override val author: ChannelUser? get() {
        return this.peer
    }

    val isEnabled: Boolean
        get() = enabled3

    /** What the history row formats: started (enabled) or ended, and how it ended. */
    fun getRequestStatus(): Boolean = enabled3

    fun getRequestResult(): ConnectionState? = state

    override val isLive: Boolean get() {
        return this.incoming
    }

    override fun getReadCount(): Int {
        return this.bufferSize
    }

    constructor(incoming: Boolean) : super() {
        this.peer = null
        this.enabled3 = false
        this.callerName = null
        this.state = null
        this.incoming = incoming
        this.enabled = true
    }

    /**
     * Started record: flag true, no end state.
     */
    constructor(incoming: Boolean, jid: String?, author: ChannelUser?, callerName: String?, historyId: String, offset: Long) : this(incoming, jid, author, callerName, historyId, offset, true, null)

    /**
     * Ended record: flag false with the given end state.
     */
    constructor(incoming: Boolean, jid: String?, author: ChannelUser?, callerName: String?, historyId: String, offset: Long, state: ConnectionState?) : this(incoming, jid, author, callerName, historyId, offset, false, state)

    /**
     * BaseItem receives offset as its timestamp and always true as its second argument,
     * independent of the incoming value kept here for isLive.
     */
    private constructor(incoming: Boolean, jid: String?, author: ChannelUser?, callerName: String?, historyId: String, offset: Long, enabled: Boolean, state: ConnectionState?) : super(offset, true, historyId) {
        this.peer = null
        this.enabled3 = false
        this.callerName = null
        this.state = null
        this.incoming = incoming
        this.title = jid
        this.enabled = true
        this.peer = author
        this.enabled3 = enabled
        this.callerName = callerName
        this.state = state
    }
}
