package app.dialogs

import io.reactivex.rxjava3.core.Observable

/**
 * A badge count that a plug-in shows.
 */
interface CountSource {
    val badgeCountFlow: Observable<Int>
}
