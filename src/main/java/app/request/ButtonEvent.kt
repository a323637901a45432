package app.request

import app.controls.ButtonType
import app.events.Event

/**
 * buttonType is not stored, so listeners see only id 156.
 */
class ButtonEvent(buttonType: ButtonType) : Event(156)
