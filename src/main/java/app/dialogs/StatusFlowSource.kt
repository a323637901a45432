/*
 * Exposes a status stream whose element type is left open as out Any.
 */
package app.dialogs

import io.reactivex.rxjava3.core.Observable

interface StatusFlowSource {
    val statusFlow: Observable<out Any>
}
