package app.buttons

/**
 * Read-only view of one button; state holds a single ButtonState value.
 */
interface PttButton {
	val state: ButtonState
	fun binding(): ButtonBinding
	fun kind(): ButtonKind
	val isEnabled: Boolean
	val isPressed: Boolean
	val pointerId: Int
}
