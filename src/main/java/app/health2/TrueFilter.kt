/*
 * Passes only true values through an Rx filter.
 */
package app.health2

import io.reactivex.rxjava3.functions.Predicate

object TrueFilter : Predicate<Boolean> {
    override fun test(t: Boolean) = t
}
