package app.history4

import com.seldezo.ui.ModeListItem

/**
 * Represents the state of a user's chat history in an application.
 */
sealed class HistoryState {
    /** Indicates that the history content is currently loading.*/
    object Loading : HistoryState()

    /**
     * Represents the state when a user's chat history has successfully been loaded.
     * This event is triggered during the initial load of a given chat history. Subsequent updates
     * to a given conversation, should be handled in a separate [Updated] state.
     *
     * @property items The list of [ModeListItem]s loaded into the history view.
     */
    class Loaded(val items: List<ModeListItem>): HistoryState()

    /**
     * Represents the state when the user's chat history has been updated.
     *
     * @property items The updated list of [ModeListItem]s after the history has been modified.
     */
    class Updated(val items: List<ModeListItem>): HistoryState()

    /** Indicates that there are no items in the user's chat history. */
    object Empty : HistoryState()
}
