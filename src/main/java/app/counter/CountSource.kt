/*
 * A source of one integer count, readable at once or observed as a stream, plus a refresh call.
 */
package app.counter

import io.reactivex.rxjava3.core.Observable

interface CountSource {
    val count: Int

    val countFlow: Observable<Int>
    fun refresh()
}
