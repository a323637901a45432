/*
 * Wraps a text field that is built in code rather than inflated, inside a labelled row that shows
 * plain text in display mode. initViews builds the field from the same attributes given to this
 * view, so XML settings reach it. It then adds the field to editableContainer, which the base
 * class shows or hides as the mode changes. The text property reads either the field or the
 * display text, whichever is active in the current mode.
 */
package com.seldezo.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import b8.EditTextFocusListener
import com.ibnux.banten.R
import com.seldezo.ui.KeyboardUtils

internal class LabeledModeControlledEditText: LabeledModeControlledView<CharSequence?, EditText> {
    companion object {
        const val DEFAULT_VALUE = 0
    }

    override fun getDisplayText(): TextView = findViewById(R.id.text)
    override fun getContainer(): View = editableContainer

    override fun getLabel(): TextView = findViewById(R.id.label)
    override fun getInputView(): EditText = editText

    constructor(context: Context): super(context) {
        initViews(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        initViews(context, attrs)
    }

    private lateinit var editText: AppCompatEditText
    private lateinit var editableContainer: LinearLayout

    private fun initViews(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.labeled_mode_controlled_edittext, this)
        // Passing editTextStyle as the default style attribute gives the field the theme's usual
        // edit-text look.
        editText = AppCompatEditText(context, attrs, R.attr.editTextStyle)
        editText.onFocusChangeListener = EditTextFocusListener(this)
        // Android saves a view's state only when the view has an id, so this lets the typed text
        // survive recreation.
        editText.id = R.id.dynamic_edit
        val params = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // zero width with a weight of 1 lets the edit text take the remaining row space
        params.weight = 1F

        editableContainer = findViewById(R.id.editableContainer)

        editableContainer.addView(editText, params)
    }

    val text: CharSequence? get() {
        return when (mode) {
            Mode.EDIT -> {
                getInputView().text
            }
            Mode.DISPLAY -> {
                getDisplayText().text
            }
        }
    }

    override fun updateVisibility(value: CharSequence?) {
        super.updateVisibility(value)
        if (value.isNullOrEmpty() && mode == Mode.DISPLAY) {
            visibility = View.GONE
        }
    }

    override fun setEditableValue(value: CharSequence?) {
        getInputView().setText(value)
    }

    override fun applyMode(value: Mode) {
        super.applyMode(value)
        // Leaving edit mode also dismisses any soft keyboard that the field opened.
        if (value != Mode.EDIT) KeyboardUtils.hideViewKeyboard(this)
    }

    fun setOptionalPrefixText(value: CharSequence?) {
        val label = (findViewById(R.id.optionalPrefix) as TextView)
        label.text = value
        // Only null hides the prefix, and an empty string leaves it visible with no text.
        if (value == null) {
            label.visibility = View.GONE
        } else {
            label.visibility = View.VISIBLE
        }
    }
}
