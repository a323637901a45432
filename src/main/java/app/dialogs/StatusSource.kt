/*
 * Exposes an enabled flag plus title, text and visibility streams with untyped elements.
 */
package app.dialogs

import io.reactivex.rxjava3.core.Observable

interface StatusSource {
    val isEnabled: Boolean
    val titleFlow: Observable<out Any>
    val textFlow: Observable<out Any>
    val visibleFlow: Observable<out Any>
}
