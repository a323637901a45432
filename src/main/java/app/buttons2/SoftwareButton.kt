package app.buttons2

import app.controls.ButtonType

/**
 * A button that software presses rather than a key: its SOS press goes to the emergency manager
 * as the press type that sosOption gives.
 */
interface SoftwareButton {
    fun sosOption(): ButtonType
}
