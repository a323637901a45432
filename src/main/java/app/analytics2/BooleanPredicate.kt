package app.analytics2

import n9.r_2

/**
 * test returns its argument unchanged, so true passes and false is rejected.
 */
internal object BooleanPredicate : r_2<Boolean> {
    override fun test(t: Boolean) = t
}
