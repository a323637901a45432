package app.ui

/**
 * Screen shown in the main activity.
 */
enum class MainTab {
    TALK
}
