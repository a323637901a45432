/*
 * Compares two values as strings with StringUtils.compareRegion, passing 67 and true; any
 * non-string counts as empty.
 */
package app.profile2

import app.core.BaseComparator
import app.util2.StringUtils

internal class NameComparator internal constructor() : BaseComparator() {
    override fun compare(left: Any?, right: Any?): Int {
        return StringUtils.compareRegion(
            left as? String ?: "",
            right as? String ?: "",
            67,
            true
        )
    }
}
