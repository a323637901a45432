/*
 * Carries a share's subject and text plus mutable link, image and extra text. Equality, hash code
 * and toString use only subject and text, so instances that differ only in link compare equal.
 */
package com.seldezo.ui

class ShareInfo(val subject: String?, val text: String?) {
    var linkUrl: String? = null
    var imageUrl: String? = null
    var extraText: String? = null

    override fun toString(): String {
        return "ShareInfo(subject=$subject, text=$text)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ShareInfo) return false

        if (subject != other.subject) return false
        if (text != other.text) return false

        return true
    }

    override fun hashCode(): Int {
        var result = subject?.hashCode() ?: 0
        result = 31 * result + (text?.hashCode() ?: 0)
        return result
    }

}
