/*
 * Exposes an integer count as an RxJava observable stream.
 */
package app.dialogs

import io.reactivex.rxjava3.core.Observable

interface CountFlowSource {
    val countFlow: Observable<Int>
}
