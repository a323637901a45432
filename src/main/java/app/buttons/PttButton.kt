/*
 * Describes a push-to-talk button's state, binding, role, index and hold flag.
 */
package app.buttons

interface PttButton {
	fun getState(): ButtonState
	fun getBinding(): ButtonBinding
	fun getKind(): ButtonKind
	fun getIndex(): Int
	fun isHeld(): Boolean
}
