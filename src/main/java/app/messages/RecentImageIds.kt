/*
 * Builds and checks string ids for recent images. buildId joins a prefix, the account, a
 * zero-padded timestamp, the contact, the history id and a server-id flag with dashes. isValidId
 * checks the fixed 130-character shape that 32-character parts produce.
 */
package app.messages

import app.util2.StringUtils
import kotlin.jvm.JvmStatic

object RecentImageIds {
    @JvmStatic
    fun buildId(
        accountId: String,
        timestamp: Long,
        contactId: String,
        historyId: String,
        hasServerId: Boolean
    ): String {
        val sb: StringBuffer = StringBuffer()
        sb.append("recent-image")
        sb.append("-")
        sb.append(accountId)
        sb.append("-")
        val ts = timestamp.toString()
        // Left-pads to 16 characters: 1234 becomes twelve zeros followed by 1234. Longer values
        // are kept whole, and a negative value keeps its sign after the zeros.
        if (ts.length < 16) {
            val pad = 16 - ts.length
            for (i in 0 until pad) {
                sb.append("0")
            }
        }
        sb.append(ts)
        sb.append("-")
        sb.append(contactId)
        sb.append("-")
        sb.append(historyId)
        sb.append(if (hasServerId) "-1" else "-0")
        return sb.toString()
    }

    @JvmStatic
    fun isValidId(id: String?, hasServerId: Boolean): Boolean {
        if (id == null) return false
        val len = id.length
        // 130 = 13 for "recent-image-" + 32 account chars + dash + 16 timestamp digits + dash + 32
        // + dash + 32 for the contact and history ids + the two-char flag. Only the dashes at 62
        // and 128, the flag, the digits and the two hex ranges are checked.
        if (len != 130) return false
        if (id.get(62) != '-') return false
        if (id.get(128) != '-') return false
        if (id.get(129) != (if (hasServerId) '1' else '0')) return false
        // The padded timestamp occupies positions 46..61
        var i = 46
        while (i < 62) {
            val ch = id.get(i)
            val digits = "0123456789"
            if (digits.indexOf(ch) == -1) return false
            i += 1
        }
        if (!StringUtils.isHexRange(id, 63, 32)) return false
        if (!StringUtils.isHexRange(id, 96, 32)) return false
        return true
    }
}
