/*
 * Lists the outcomes a KeyEventListener returns for a raw key event.
 */
package app.buttons

enum class KeyResult {
	HANDLED,
	IGNORED,
	NOT_HANDLED,
	SHOULD_DEFER
}
