package app.ui

interface AccountSetObserver {
    /**
     * Receives the full granted and denied permission sets, not only the change.
     */
    fun onChanged(granted: Set<String>, denied: Set<String>)
}
