/*
 * Orders items by the start of their TextSpan, ascending; a null item or one that is not a
 * TextSpan counts as start 0.
 */
package com.seldezo.ui

import app.core.BaseComparator

class ItemOrderComparator : BaseComparator() {
    override fun compare(o1: Any?, o2: Any?): Int {
        val span1 = o1 as? TextSpan
        val start1 = span1?.start ?: 0

        val span2 = o2 as? TextSpan
        val start2 = span2?.start ?: 0

        return if (start1 != start2) (if (start1 < start2) -1 else 1) else 0
    }

}
