package app.ui

/**
 * Told when the audio focus a caller asked for is granted, or the request is over.
 */
interface LifecycleListener {
    fun onResume()
}
