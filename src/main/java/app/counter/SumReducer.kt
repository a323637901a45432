/*
 * Sums the latest values from combineLatest, casting each one to Int; for example [2, 3, 0] gives
 * 5.
 */
package app.counter

import io.reactivex.rxjava3.functions.Function

object SumReducer : Function<Array<Any?>, Int> {
    override fun apply(it: Array<Any?>) = it.sumOf { value ->
        value as Int
    }
}
