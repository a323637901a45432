package com.seldezo.ui.widget

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import b8.ValueControl

/**
 * Base class for controls that can be in either "edit" mode or "display" mode.
 */
abstract class LabeledModeControlledView<T, V: View>: ValueControl<T>, LinearLayout {
    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    /**
     * Current mode; setting it updates which child views are visible.
     */
    var mode: Mode = Mode.DISPLAY
        set(value) {
            // The field is set before applyMode so overrides that read mode see the new value.
            // Only child views change here; this view's own GONE/VISIBLE state is recomputed only
            // on the next setValue.
            field = value
            applyMode(value)
        }

    abstract fun getLabel(): TextView
    abstract fun getDisplayText(): TextView
    abstract fun getInputView(): V

    /**
     * Returns the view that holds the editable control.
     */
    protected abstract fun getContainer(): View

    override fun toDisplayText(value: T?): CharSequence? {
        // A null value yields null text, which clears the display text. Other values that are not
        // already a CharSequence are shown through toString.
        return if (value == null) null else (if (value is CharSequence) value else value.toString())
    }

    fun setLabelText(value: CharSequence?) {
        getLabel().text = value
    }

    /**
     * Updates the UI with the given value, updates the state, and checks the visibility.
     */
    fun setValue(value: T?) {
        // Order matters: updateVisibility runs last, and subclasses record state there (the
        // compound button keeps its checked value).
        getDisplayText().text = toDisplayText(value)
        setEditableValue(value)
        updateVisibility(value)
    }

    override fun isEmpty(value: T): Boolean {
        val text = toDisplayText(value)
        // A value counts as empty when its display text is null or has length zero, e.g. a value
        // whose toString is "".
        if (text == null || text.isEmpty()) return true
        return false
    }

    protected abstract fun setEditableValue(value: T?)

    protected open fun updateVisibility(value: T?) {
        // In edit mode the view always stays visible, even with no value, so one can be entered.
        val isInvisibleMode = mode == Mode.DISPLAY
        // In display mode the view is hidden when there is no value to show.
        if (isInvisibleMode && (value == null || isEmpty(value))) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
        }
    }

    /**
     * Changes the visibility of each of the views in this view, depending on [mode].
     */
    protected open fun applyMode(value: Mode) {
        when (value) {
            Mode.EDIT -> {
                getInputView().visibility = View.VISIBLE
                getContainer().visibility = View.VISIBLE
                getDisplayText().visibility = View.GONE
            }
            Mode.DISPLAY -> {
                // The input view is not hidden directly here. It disappears only because it sits
                // inside the container, or is the container.
                getDisplayText().visibility = View.VISIBLE
                getContainer().visibility = View.GONE
            }
        }
    }

    final override fun onRestoreInstanceState(state: Parcelable?) {
        // A state this class did not create is passed to the superclass unchanged.
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }
        super.onRestoreInstanceState(state.superState)
        // Restoring goes through the mode setter, so child visibility is reapplied. Only mode is
        // saved; the value itself is not.
        mode = state.mode
    }

    final override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        val state = SavedState(superState)
        state.mode = mode
        return state
    }

    /**
     * Modes that this control can be in.
     */
    enum class Mode {
        /**
         * Editing mode: allows the user to change the value.
         */
        EDIT,

        /**
         * Displaying mode, where the value cannot be changed.
         */
        DISPLAY
    }

    internal class SavedState: BaseSavedState {
        var mode = Mode.DISPLAY
        // required field that makes Parcelables from a Parcel
        companion object {
            @JvmField val CREATOR = SavedStateCreator()
        }

        class SavedStateCreator: Parcelable.Creator<SavedState> {
            override fun createFromParcel(parcel: Parcel) = SavedState(parcel)

            override fun newArray(size: Int) = kotlin.arrayOfNulls<SavedState>(size)
        }
        constructor(p: Parcelable?) : super(p)
        constructor(parcel: Parcel) : super(parcel) {
            // This must read in the same order writeToParcel writes: the super state first, then
            // mode.
            mode = parcel.readSerializable() as Mode
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeSerializable(mode)
        }
    }
}
