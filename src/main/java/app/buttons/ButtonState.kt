/*
 * Lists a button's press, release, single and double tap states, plus UNCHANGED.
 */
package app.buttons

enum class ButtonState {
	PRESSED, RELEASED, TAPPED, DOUBLE_TAPPED, UNCHANGED;
}
