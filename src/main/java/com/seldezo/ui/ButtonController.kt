package com.seldezo.ui

import android.widget.ImageButton

/**
 * Controls a primary and a secondary ImageButton, either of which may be null. setState enables
 * each independently and can also update their images.
 */
interface ButtonController {
    /**
     * Set the primary button.
     *
     * @param button The button
     */
    fun setPrimaryButton(button: ImageButton?)

    /**
     * Set the secondary button.
     *
     * @param button The button
     */
    fun setSecondaryButton(button: ImageButton?)

    /**
     * Enable or disable the controller.
     *
     * @param primary `true` if the primary button is enabled, `false` if the primary button is not enabled.
     * @param secondary `true` if the secondary button is enabled, `false` if the secondary button is not enabled.
     * @param updateImage `true` if the button's image needs to be updated too, `false` if the image is not updated.
     */
    fun setState(primary: Boolean, secondary: Boolean, updateImage: Boolean)

    /**
     * Show the controller.
     */
    fun show()

    /**
     * Hide the controller.
     */
    fun hide()

    /**
     * Reports whether the controller is currently shown.
     */
    fun isVisible(): Boolean
}
