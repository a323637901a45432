/*
 * Stores one history entry as two line arrays plus a flag, read and written through the BaseItem
 * coded property API: code 0 is textLines, code 9 is bodyLines and code 3 is the flag. String
 * properties are split on newlines when set and joined back when read, so getString and
 * setStringProperty round-trip. isPlayed only ever changes from false to true, through markPlayed.
 */
package app.history2

import app.chat.AppServices
import app.contacts.model.ChannelUser
import app.core.ServerClock
import app.core2.ImageUtils

class MessageHistoryEntry : BaseItem {
    private val incoming: Boolean

    private var peer: ChannelUser? = null

    var textLines: Array<String>? = null
        private set

    var bodyLines: Array<String>? = null
        private set

    private var enabled2: Boolean = false

    /**
     * Codes other than 0 and 9 return null rather than reaching BaseItem.
     */
    override fun getString(type: Int): String? {
        when (type) {
            0 -> {
                return ImageUtils.joinStrings(this.textLines, "\n") ?: ""
            }

            9 -> {
                val lines = this.bodyLines
                // Null and empty arrays both read as an empty string.
                return if ((lines != null && lines.size > 0)) lines.joinToString("\n") else ""
            }

            else -> return null
        }
    }

    override fun setStringProperty(type: Int, text: String?) {
        when (type) {
            0 -> this.textLines = ImageUtils.splitString(text, "\n")
            9 -> {
                val lines: Array<String>
                // Empty or null text becomes an empty array, not one empty line. Otherwise "a\nb"
                // becomes ["a", "b"], and a trailing newline adds a final empty element.
                if ((text == null || text.length == 0)) {
                    lines = emptyArray()
                } else {
                    lines = text.split("\n").toTypedArray()
                }
                this.bodyLines = lines
            }
        }
    }

    override fun getFlag(code: Int): Int {
        return when (code) {
            3 -> (if (this.enabled2) 1 else 0)
            else -> return 0
        }
    }

    override fun setSource(value: ChannelUser?) {
        this.peer = value
    }

    override fun setIntProperty(type: Int, value: Int) {
        when (type) {
            3 -> this.enabled2 = value != 0
        }
    }

    override val isLive: Boolean get() {
        return incoming
    }

    override fun getReadCount(): Int {
        // Fixed read count for this entry type.
        return 1024
    }

    override fun hasIntProperty(code: Int): Boolean {
        return code == 3
    }

    override fun hasRequiredProperty(type: Int): Boolean {
        // Only codes 0 and 9, without consulting BaseItem.
        return type == 0 || type == 9
    }

    override val author: ChannelUser? get() {
        return this.peer
    }

    val isEnabled: Boolean
        get() = enabled2

    /**
     * An invitation entry: whether the users joined (or left), and their user names.
     */
    fun isJoined(): Boolean = enabled2

    fun getUserNames(): Array<String>? = textLines

    /**
     * Set once the entry has been shown in the history.
     */
    var isPlayed: Boolean = false
        private set

    fun markPlayed() {
        isPlayed = true
    }

    constructor(incoming: Boolean) : super() {
        this.peer = null
        this.textLines = null
        this.bodyLines = null
        this.incoming = incoming
        this.enabled = true
    }

    /**
     * A non-positive initialTime falls back to the current device time, and each entry gets a
     * fresh id from the proxy's nextId.
     */
    constructor(incoming: Boolean, callId: String?, author: app.contacts.model.ChannelUser?, keychainAlias: Array<String>?, bodyLines: Array<String>?, enabled: Boolean, initialTime: Long) : super(if (initialTime > 0) initialTime else ServerClock.getDeviceTime(), true, AppServices.getProxy().nextId()) {
        this.peer = null
        this.textLines = null
        this.bodyLines = null
        this.incoming = incoming
        this.title = callId
        this.enabled = true
        this.peer = author
        this.textLines = keychainAlias
        this.bodyLines = bodyLines
        this.enabled2 = enabled
    }
}
