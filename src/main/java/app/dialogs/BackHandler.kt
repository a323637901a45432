package app.dialogs

/**
 * A fragment that handles back itself; true means it consumed back.
 */
interface BackHandler {
    fun onBackPressed(): Boolean
}
