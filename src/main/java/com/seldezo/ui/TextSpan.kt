/*
 * Holds a span of text as a start offset, a length and the text itself, plus one mutable
 * comparator that all instances share.
 */
package com.seldezo.ui

import app.core.BaseComparator

class TextSpan(
    val start: Int,
    val length: Int,
    val text: CharSequence?
) {
    companion object {
        @JvmStatic
        var sharedInstance: BaseComparator? = null
    }
}
