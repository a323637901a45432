package app.button

/**
 * Callback wrapper for input release stop actions.
 */
object StopAction : (KeyInputListener) -> Unit {
    /**
     * Release input capture when the action is invoked.
     * @param it Callback recipient.
     */
    override fun invoke(it: KeyInputListener) {
        // Holds no state, so one shared object serves every recipient.
        it.release()
    }
}
