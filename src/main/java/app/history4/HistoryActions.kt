package app.history4

import android.widget.SeekBar
import android.widget.TextView
import app.contacts.model.Contact
import app.history2.BaseItem

/**
 * Represents the top level actions operated on in Chat History.
 */
interface HistoryActions {
    /**
     * True while [item] is the one the player is playing (its row shows as active).
     */
    fun isCallable(item: BaseItem?): Boolean

    /**
     * Starts a new text message with the given name and message.
     *
     * @param name The target name for the text message.
     * @param message The message content to include in the text message.
     */
    fun textTo(name: String?, message: String?)

    /**
     * Shows information related to a specific contact in a designated context.
     *
     * @param contact The contact for which the information is to be displayed.
     * @param role The role or context under which the contact's information should be shown.
     */
    fun showContactInfo(contact: Contact?, role: String?)

    /**
     * Checks whether the specified item supports text messaging.
     *
     * @param item The [BaseItem] to check for text messaging capability.
     * @return True if the item can be textable; otherwise, false.
     */
    fun isMessageable(item: BaseItem?): Boolean

    /**
     * Triggers a refresh of the current data or content.
     */
    fun refresh()

    /**
     * Handles a button click action with a specified type and URL.
     *
     * @param buttonType The type of action associated with the button click.
     * @param url The URL for the action to be performed.
     */
    fun onButtonClick(buttonType: HistoryButtonAction, url: String)

    /**
     * Executes actions to be performed when closing or exiting the current view or context.
     */
    fun onClose()

    /**
     * Binds a [SeekBar] and a [TextView] to manage and display progress or duration information.
     *
     * @param seekBar The SeekBar instance to bind; can be null.
     * @param durationView The TextView instance to display duration information; can be null.
     */
    fun bindSeekBar(seekBar: SeekBar?, durationView: TextView?)
}
