/*
 * Alert lifecycle states; Idle and Dismissed always carry null settings.
 */
package app.ui

abstract class AlertState(val settings: AlertSettings? = null) {
    object Idle : AlertState()

    class Active(settings: AlertSettings?) : AlertState(settings)

    object Dismissed : AlertState()
}
