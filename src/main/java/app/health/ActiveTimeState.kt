/*
 * Carries ActiveTimeListener's last state and timestamps from one event to the next.
 */
package app.health

class ActiveTimeState {
    var lastState:Boolean? = null
    var lastDuration:Long = 0L
    var lastChangeTime:Long = 0L
    var activeStartTime:Long = 0L
}
