/*
 * Event with code 156, built from a button type that it does not keep.
 */
package app.request

import app.controls.ButtonType
import events.Event

class ButtonEvent(buttonType: ButtonType) : Event(156)
