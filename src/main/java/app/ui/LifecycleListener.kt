package app.ui

/**
 * Told when the audio focus a caller asked for is granted, or the request is over.
 */
interface LifecycleListener {
    fun onResume()

    /**
     * Told when the request was taken and goes on (speech queued); listeners that wait only for
     * the end leave it empty.
     */
    fun onPause() {}
}
