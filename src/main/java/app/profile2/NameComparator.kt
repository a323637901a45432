package app.profile2

import app.core.BaseComparator
import app.util2.StringUtils

internal class NameComparator internal constructor() : BaseComparator() {
    /**
     * Non-string arguments compare as empty strings.
     */
    override fun compare(obj1: Any?, obj2: Any?): Int {
        return StringUtils.compareRegion(
            obj1 as? String ?: "",
            obj2 as? String ?: "",
            67,
            true
        )
    }
}
