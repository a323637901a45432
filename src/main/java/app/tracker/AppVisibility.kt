package app.tracker

/**
 * Whether one of the app's screens is in front.
 */
enum class AppVisibility {
    Foreground, Background
}
