/*
 * Mutable list of KeyEventWrapper plus handling-order and timed-add operations.
 */
package app.button

interface PressBackstack: MutableList<KeyEventWrapper> {
    fun hasHandledAfterUnhandled(): Boolean
    fun addPress(press: KeyEventWrapper, schedulePrune: Boolean)
}
