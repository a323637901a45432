package presence

/**
 * Listens to status change events.
 */
interface StatusChangeListener {
    /**
     * Fires when the status changes.
     *
     * @param status The new status.
     *
     * @param isSolo Whether solo mode is selected.
     */
    fun onStatusChanged(status: Int, isSolo: Boolean)
}
