package app.core2

/** A callback for when FirebaseRemoteConfig has finished configuring. */
fun interface ConfigCallback {
    /**
     * Triggered when FirebaseRemoteConfig has finished configuring.
     */
    fun onResult(result: Boolean)
}
