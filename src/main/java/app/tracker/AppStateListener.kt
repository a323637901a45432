package app.tracker

/**
 * Told when the app moves between foreground and background, and when its screens are shown or
 * hidden.
 */
interface AppStateListener {
    fun onStateChanged(mode: AppVisibility)

    fun onVisibilityChanged(visible: Boolean)
}
