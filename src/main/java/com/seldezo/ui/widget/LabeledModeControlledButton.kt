/*
 * Shows a string array as one comma-separated line under a label, plus a button that is visible
 * only in edit mode. The inherited setValue renders the array through toDisplayText and then runs
 * updateVisibility. checkCb, when set, formats each entry and supplies the not-set text, so assign
 * it before calling setValue.
 */
package com.seldezo.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ibnux.banten.R
import app.profile.ValueFormatter
import app.core2.ImageUtils

class LabeledModeControlledButton: LabeledModeControlledView<Array<String>, Button> {
    constructor(context: Context): super(context) {
        inflate(context, R.layout.labeled_mode_controlled_button, this)
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        inflate(context, R.layout.labeled_mode_controlled_button, this)
    }

    override fun getDisplayText(): TextView = findViewById(R.id.displayText)
    override fun getContainer(): View = findViewById(R.id.button)

    override fun getLabel(): TextView = findViewById(R.id.label)
    override fun getInputView(): Button = findViewById(R.id.button)

    var checkCb: ValueFormatter? = null

    /**
     * Only a zero-length array counts as empty. An array whose entries all format to nothing keeps
     * the view visible in display mode, where it shows the not-set label.
     */
    override fun isEmpty(value: Array<String>): Boolean {
        if (value.size == 0) return true
        return false
    }

    /**
     * The button carries no value, so nothing is copied into it.
     */
    override fun setEditableValue(value: Array<String>?) {}

    /**
     * With no checkCb, ["Red", "Blue"] becomes "Red, Blue". Entries that ImageUtils.isEmpty
     * rejects after formatting are dropped and get no separator.
     */
    override fun toDisplayText(checks: Array<String>?): CharSequence? {
        if (checks == null) return checkCb?.notSetLabel
        val cb = checkCb
        val sb = StringBuilder()
        for (s in checks) {
            val value = if (cb != null) cb.format(s) else s
            if (!ImageUtils.isEmpty(value)) {
                if (sb.isNotEmpty()) sb.append(", ")
                sb.append(value)
            }
        }
        if (sb.toString().isEmpty()) return cb?.notSetLabel
        return sb.toString()
    }

    override fun setOnClickListener(value: OnClickListener?) {
        getInputView().setOnClickListener(value)
    }

    override fun updateVisibility(value: Array<String>?) {
        super.updateVisibility(value)
    }

    /**
     * Unlike the base version, this toggles only the button, so the display text stays visible in
     * both modes.
     */
    override fun applyMode(value: Mode) {
        when (value) {
            Mode.EDIT -> {
                getInputView().visibility = VISIBLE
            }
            Mode.DISPLAY -> {
                getInputView().visibility = GONE
            }
        }
    }
}
