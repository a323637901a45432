package app.ui

interface AccountSetObserver {
    /**
     * Receives the full old and new sets, not only the change.
     */
    fun onChanged(oldAccounts: Set<String>, newAccounts: Set<String>)
}
