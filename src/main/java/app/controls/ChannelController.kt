package app.controls

import app.contacts.model.ChannelUser
import app.contacts.model.Contact

/**
 * Interface for channel controllers.
 */
interface ChannelController {
    /**
     * Checks if the channel controller is enabled.
     */
    fun isEnabled(): Boolean

    /**
     * Checks if the controller is ready.
     */
    fun isReady(): Boolean

    /**
     * Checks if the controller is locked.
     */
    val isLocked: Boolean

    /**
     * Checks whether the given channel is the currently selected channel.
     *
     * @param channel The channel to check.
     * @return `true` if the channel is the selected one, otherwise `false`.
     */
    fun isChannelSelected(channel: Contact?): Boolean

    /**
     * Whether the channel is muted.
     */
    val isMuted: Boolean

    /**
     * Whether the channel is active.
     */
    val isActive: Boolean

    /**
     * Checks whether a button is supported by the controller.
     *
     * @param button button
     * @return true if supported
     */
    fun supportsButton(button: ButtonType?): Boolean

    /**
     * Check whether it is possible to send to a channel.
     */
    fun canSendTo(channel: Contact?): Boolean

    /**
     * Called when a channel event is dispatched.
     *
     * @param channel The channel associated with the event.
     * @param user The user associated with the event.
     * @param emergencyId The emergency id associated with the event.
     * @param time The time of the event.
     */
    fun onChannelEvent(channel: Contact, user: ChannelUser, emergencyId: String, time: Long)

    /**
     * The current channel
     */
    val currentChannel: Contact?

    /**
     * Executes the action associated with the provided button type.
     *
     * @param button The type of button to handle.
     * @param callback Optional callback.
     */
    fun handleButton(button: ButtonType, callback: (() -> Unit)?)
}
