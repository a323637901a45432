package app.language

/**
 * Told by LocaleManager when the list of packs has been read and when the current pack changed.
 */
interface LocaleListener {
    fun onLocalesLoaded()

    fun onLocaleChanged()
}
