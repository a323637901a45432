/*
 * The contract AppHealthMonitor relies on: change stream, current state, snapshot and shutdown.
 */
package app.health

import io.reactivex.rxjava3.core.Observable

interface AspectSource {
    fun observe():Observable<out HealthAspect>
    fun getCurrent():HealthAspect
    fun getSnapshot():HealthAspect
    fun stop()
}
