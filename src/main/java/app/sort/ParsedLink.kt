package app.sort

import java.util.Locale

// Link kinds: 1 is a web address, 2 an e-mail address, 4 a phone number
class ParsedLink(link: String, linkType: Int, option: Int, detectedType: Int) {
    val kind: Int
    val option: Int
    val detectedType: Int
    val linkTarget: String?

    /**
     * Where the link starts in the parsed text (detectedType holds it); option is where it ends.
     */
    val extra: Int
        get() = detectedType

    /**
     * Kinds other than 1, 2 and 4 give an empty string; this includes the zero kind of an empty
     * link. A web link returns its stored target, or an empty string if the target is null.
     */
    override fun toString(): String {
        var str = ""
        when (kind) {
            1 -> {
                val scheme = "http://"
                val lowercaseTarget = linkTarget ?: ""
                if (lowercaseTarget.lowercase(Locale.ROOT).compareTo(scheme) == 0) {
                    val target = linkTarget?.substring(scheme.length)
                    return scheme + target
                }
                return linkTarget ?: ""
            }
            4 -> {
                str = "tel:" + linkTarget
            }
            2 -> {
                str = "mailto:" + linkTarget
            }
        }
        return str
    }

    init {
        // An empty link zeroes every field and nulls the target, whatever kind and positions were
        // passed in.
        if (link.isEmpty()) {
            kind = 0
            this.option = 0
            this.detectedType = 0
            linkTarget = null
        } else {
            kind = linkType
            this.option = option
            this.detectedType = detectedType
            linkTarget =
                when (linkType) {
                    1 -> if (link.contains("://")) link else "http://" + link
                    4 ->
                        if (link.startsWith("tel:")) link.substring("tel:".length) else link
                    2 ->
                        if (link.startsWith("mailto:")) link.substring("mailto:".length) else link
                    else -> null
                }
        }
    }
}
