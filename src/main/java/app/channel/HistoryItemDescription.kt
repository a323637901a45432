/*
 * Builds the descriptive line for a history item: the sender name, a pale " > ", an optional
 * localized message picked from the item's type, then optionally a pale ", " and the recipient
 * name.
 */
package app.channel

import android.text.SpannableStringBuilder
import android.text.Spanned
import app.core2.ImageUtils
import app.history2.BaseDownloadTask
import app.history2.DownloadTask
import app.history2.RemoteMedia
import app.history3.Message2
import app.language.TextFormatter
import app.ui.NamedItem
import com.seldezo.ui.ContactTileBinder

class HistoryItemDescription(
    private val historyItem: Message2,
    private val senderName: NamedItem,
    private val recipientName: NamedItem,
    private val languageManager: TextFormatter
) : NamedItem {
    /**
     * Rebuilt on each read; the arrow is always appended, so a bare sender "Ann" gives "Ann > ".
     */
    override val text: CharSequence get() {
        val sb = SpannableStringBuilder(senderName.text ?: "")
        var msg: String? = null
        when (historyItem) {
            is BaseDownloadTask, is RemoteMedia -> {
                // Only the sources "admin" and "mute" map to a message; any other leaves msg null.
                when (historyItem.source) {
                    "admin" -> msg = languageManager.lookupString("details_all_admins")
                    "mute" -> msg = languageManager.lookupString("details_all_untrusted")
                    else -> {}
                }
            }
            is DownloadTask -> {
                when (historyItem.sequence) {
                    1 -> msg = languageManager.lookupString("history_alert_connected")
                    2 -> msg = languageManager.lookupString("history_alert_online")
                    3 -> msg = languageManager.lookupString("history_alert_all")
                    else -> {}
                }
            }
            else -> {}
        }

        // The recipient part is dropped when the item's author hasName the caption; a null author
        // keeps the recipient name.
        var author = if (historyItem.author?.hasName(historyItem.caption) ?: false) "" else (recipientName.text ?: "")
        var v = sb.length
        sb.append(" > ")
        // With sender "Ann", v is 3 and the span covers indices 3 to 6, just the arrow.
        sb.setSpan(ContactTileBinder.getPaleTextSpan(), v, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        if (!msg.isNullOrEmpty()) {
            sb.append(msg)
        }
        if (!author.isNullOrEmpty()) {
            if (!ImageUtils.isEmpty(msg)) {
                v = sb.length
                sb.append(", ")
                sb.setSpan(ContactTileBinder.getPaleTextSpan(), v, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            sb.append(author)
        }
        return sb
    }
}
