package app.ui

/**
 * The screen that opens once a contact has been selected.
 */
enum class Screen {
    TalkScreen
}
