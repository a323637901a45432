/*
 * Bundles a view, its button, the add-on it shows and that add-on's callback.
 */
package app.addon

import android.view.View
import android.widget.Button

data class AddOnButtonHolder(private val view: View, val button: Button, val addOn: AddOn, val listener: Callback)
