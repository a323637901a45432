/*
 * Shows an Int as a spinner selection in edit mode, or as the matching option's text in display
 * mode. Both directions go through spinnerCb, whose toIndex turns the value into a position that
 * selects the spinner item and picks the description and label to show. Call setSpinnerCb before
 * setValue, because without a source the selection stays unchanged and the display text is null.
 */
package com.seldezo.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.ibnux.banten.R
import com.seldezo.ui.SpinnerEx
import com.seldezo.ui.ContactSpinnerAdapter
import com.seldezo.ui.UiUtils
import app.profile.OptionSource
import app.core2.ImageUtils

/** Provides an editable or display mode control for an Int, which is transformed into a selection item in a spinner adapter. */
internal class LabeledModeControlledIntSpinner: LabeledModeControlledView<Int, Spinner> {
    constructor(context: Context): super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        initViews(context)
    }

    override fun getDisplayText(): TextView = findViewById(R.id.displayText)
    /**
     * The container and the input view are both the spinner, so mode changes show or hide only the
     * spinner.
     */
    override fun getContainer(): View = adapterView

    override fun getLabel(): TextView = findViewById(R.id.label)
    override fun getInputView(): Spinner = adapterView

    private lateinit var adapterView: SpinnerEx
    private var spinnerCb: OptionSource? = null

    /**
     * If the option's label is empty, only its description is shown; otherwise the label follows
     * as a smaller second line. A null source or value gives null, which the base isEmpty counts
     * as empty, so display mode hides the view.
     */
    override fun toDisplayText(value: Int?): CharSequence? {
        var displayText: CharSequence? = null
        val cb = spinnerCb
        if (cb != null && value != null) {
            val index = cb.toIndex(value)
            val title = cb.getDescription(index)
            val subtitle = cb.getLabel(index)
            displayText = if (ImageUtils.isEmpty(subtitle)) title else UiUtils.joinWithSmallSecondLine(null, title, subtitle)
        }
        return displayText
    }

    override fun setEditableValue(value: Int?) {
        val cb = spinnerCb
        if (cb != null && value != null) {
            val index = cb.toIndex(value)
            adapterView.setSelection(index)
        }
    }

    /**
     * Items are added in index order, so a source with a count of 3 fills positions 0, 1 and 2,
     * which line up with the positions toIndex produces. The source is compared by identity, so an
     * equal but distinct source still rebuilds the list.
     */
    fun setSpinnerCb(value: OptionSource?) {
        val previous = spinnerCb
        spinnerCb = value
        if (value == null) {
            adapterView.adapter = null
        } else {
            var adapter = adapterView.adapter
            // Items are added only when the adapter is first created or the option source changes.
            // Later calls with the same source keep the existing items and just notify the adapter.
            if (adapter !is ContactSpinnerAdapter || previous !== value) {
                adapter = ContactSpinnerAdapter(getContext())
                val count = value.count
                for (i in 0 until count) {
                    adapter.addSubtitleItem(value.getDescription(i), value.getLabel(i))
                }
                adapter.setDropDownViewResource(R.layout.spinner_drop_item)
                adapter.enableSubtitles()
                adapterView.adapter = adapter
            } else {
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.labeled_mode_controlled_int_spinner, this)
        adapterView = findViewById(R.id.adapterView)
    }
}
