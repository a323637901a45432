/*
 * Presents a Boolean as a checkbox in edit mode, or as a yes or no string from the language
 * manager in display mode, with an optional info icon beside it. Both constructors call initViews,
 * which inflates the layout and binds the lateinit checkbox and info button that every other
 * member relies on. The base setValue writes the checkbox and, through updateVisibility, caches
 * the value that checkedValue returns outside edit mode.
 */
package com.seldezo.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.ibnux.banten.R
import app.icons.IconTint
import app.icons.Icons
import app.core2.AppState

class LabeledModeControlledCompoundButton: LabeledModeControlledView<Boolean, CompoundButton> {
    constructor(context: Context): super(context) {
        initViews(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        initViews(context, attrs)
    }

    override fun getDisplayText(): TextView = findViewById(R.id.displayText)
    override fun getContainer(): View = findViewById(R.id.checkboxContainer)

    override fun getLabel(): TextView = findViewById(R.id.label)
    override fun getInputView(): CompoundButton = checkbox

    private lateinit var checkbox: CheckBox
    private lateinit var infoButton: ImageView

    private var checked = false

    /**
     * Edit mode reads the live checkbox so that user taps count, while display mode returns the
     * value last passed to setValue.
     */
    val checkedValue: Boolean get() {
        return if (mode == Mode.EDIT) {
            checkbox.isChecked
        } else {
            checked
        }
    }

    /**
     * A null value leaves the checkbox as it was.
     */
    override fun setEditableValue(value: Boolean?) {
        if (value != null) checkbox.isChecked = value
    }

    /**
     * True maps to button_yes, and false and null both map to button_no.
     */
    override fun toDisplayText(value: Boolean?): CharSequence? {
        val lang = AppState.getLanguageManager()
        return if (value == true) lang.getString("button_yes") else lang.getString("button_no")
    }

    override fun updateVisibility(value: Boolean?) {
        super.updateVisibility(value)
        if (value == null) {
            checked = false
        } else {
            /* only valid if in read-only mode.*/
            checked = value
        }
    }

    override fun applyMode(value: Mode) {
        // The base class first swaps the checkbox container and the display text, and the label is
        // then shown only in display mode.
        super.applyMode(value)
        when (value) {
            Mode.EDIT -> {
                getLabel().visibility = GONE
            }
            Mode.DISPLAY -> {
                getLabel().visibility = VISIBLE
            }
        }
    }

    fun setInfoButtonClickListener(value: OnClickListener?) {
        infoButton.setOnClickListener(value)
    }

    /**
     * The icon is still passed to Icons when value is null, and the button is then hidden.
     */
    fun setInfoButtonImage(value: String?, type: IconTint) {
        Icons.setDrawableForStyle(infoButton, value, type)
        if (value == null) {
            infoButton.visibility = View.GONE
        } else {
            infoButton.visibility = View.VISIBLE
        }
    }

    private fun initViews(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.labeled_mode_controlled_compound_button, this)
        checkbox = findViewById(R.id.checkbox)
        infoButton = findViewById(R.id.infoButton)
        if (attrs == null) return
        // Reads android:checked from the XML tag, defaulting to false, so layouts can preset the
        // checkbox.
        checkbox.isChecked = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "checked", false)
    }
}
