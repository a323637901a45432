package app.health

import l9.y_2

interface AspectSource {
    fun observe():y_2<out HealthAspect>
    val current:HealthAspect
    /**
     * snapshot is read while change handling is suppressed; current feeds the heartbeat.
     */
    val snapshot:HealthAspect
    fun stop()
}
