package app.history4

import app.sort.ParsedLink

/**
 * Represents the text information for a [BaseItem] in chat history.
 *
 * @property text The text to be displayed in the message item view.
 * @property links A list of links associated with the text of the message item view.
 * @property buttonText The text to display on the button in the message item view.
 * @property buttonEnabled Whether the button in the message item view is enabled.
 * @property buttonType The type of button in the message item view.
 * @property buttonUrl The URL associated with the button in the message item view.
 */
data class HistoryItemTextInfo(
    val text: CharSequence?,
    val links: List<ParsedLink>?,
    val buttonText: String?,
    val buttonEnabled: Boolean,
    val buttonType: HistoryButtonAction?,
    val buttonUrl: String?
)
