package app.language

/**
 * Key lookup and reload, shared by every text source.
 */
interface BaseFormatter {
    /**
     * Returns the key itself when the pack has no text for it.
     */
    fun lookupString(key: String): String

    fun reloadLocaleAsync()
}
