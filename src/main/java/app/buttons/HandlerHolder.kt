/*
 * Holds one process-wide, mutable ButtonHandler reference, which stays null until assigned.
 */
package app.buttons

object HandlerHolder {
    @JvmStatic
	var handler: ButtonHandler? = null
}
