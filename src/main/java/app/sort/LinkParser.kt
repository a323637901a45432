package app.sort

import android.util.Patterns
import java.util.regex.Pattern

/**
 * Finds the web addresses, e-mail addresses and phone numbers of a text. Each link keeps its start
 * (extra) and end (option) in the text; the list is in text order.
 */
object LinkParser {
    // Digits a phone number needs, as Android's own linkify asks.
    private const val PHONE_MIN_DIGITS = 5

    /**
     * Null when the text holds no link. An e-mail address wins over the web address inside it, and
     * a web address over the digits inside it.
     */
    @JvmStatic
    fun parse(text: CharSequence?): List<ParsedLink>? {
        if (text.isNullOrEmpty()) {
            return null
        }
        val links = ArrayList<ParsedLink>()
        find(text, Patterns.EMAIL_ADDRESS, 2, links)
        find(text, Patterns.WEB_URL, 1, links)
        find(text, Patterns.PHONE, 4, links)
        if (links.isEmpty()) {
            return null
        }
        links.sortWith(SortKeyComparator())
        return links
    }

    private fun find(text: CharSequence, pattern: Pattern, kind: Int, links: ArrayList<ParsedLink>) {
        val m = pattern.matcher(text)
        while (m.find()) {
            val start = m.start()
            val end = m.end()
            val link = text.subSequence(start, end).toString()
            if (kind == 4 && link.count { it.isDigit() } < PHONE_MIN_DIGITS) {
                continue
            }
            if (links.any { start < it.option && end > it.extra }) {
                continue
            }
            links.add(ParsedLink(link, kind, end, start))
        }
    }
}
