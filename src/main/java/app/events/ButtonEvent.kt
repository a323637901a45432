package app.events

import app.buttons.ButtonBinding
import events.Event

/**
 * Event 118: the button list changed; data is the changed button, or null.
 */
class ButtonEvent(button: ButtonBinding?) : Event(118, button)
