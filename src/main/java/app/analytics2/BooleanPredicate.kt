/*
 * Passes a boolean through as its test result, keeping only true values.
 */
package app.analytics2

import io.reactivex.rxjava3.functions.Predicate

internal object BooleanPredicate : Predicate<Boolean> {
    override fun test(t: Boolean) = t
}
