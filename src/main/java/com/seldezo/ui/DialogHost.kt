package com.seldezo.ui

import android.app.Dialog
import app.contacts.model.ChannelUser
import app.contacts.model.Contact

/**
 * A common interface of dialogs.
 */
interface DialogHost {

    /**
     * Gets the dialog duration.
     */
    fun getDuration(): Long

    /**
     * Gets the contact to show in a contact picture, if any.
     */
    fun getContact(): ChannelUser?

    /**
     * Gets the channel the dialog is displayed in, if any.
     */
    fun getChannel(): Contact?

    /**
     * Gets the dialog title.
     */
    fun getTitle(): String?

    /**
     * Indicates if the dialog is cancelable.
     */
    fun isCancelable(): Boolean

    /**
     * Indicates that the dialog host is enabled.
     */
    fun isActive(): Boolean

    /**
     * Indicates that the dialog is visible.
     */
    fun isVisible(): Boolean

    /**
     * Event handler which fires when the dialog is displayed.
     *
     * @param dialog The dialog object.
     */
    fun onDialogShown(dialog: Dialog)

    /**
     * Associates a dialog with the host.
     *
     * @param dialog The dialog to associate with the host, or null.
     */
    fun setDialog(dialog: Dialog?)

    /**
     * Instructs the dialog's view to dismiss itself.
     */
    fun dismiss()

    /**
     * Instructs the dialog's view to hide itself.
     */
    fun hide()

    /**
     * Instructs the dialog host to clean up its resources.
     */
    fun clear()

    /**
     * Indicates that the dialog is enabled for input.
     *
     * @param value If true the dialog is enabled.
     */
    fun setEnabled2(value: Boolean)
}
