package app.addon

/**
 * Told when an add-on's state changed.
 */
fun interface Callback {
    fun onChanged()
}
