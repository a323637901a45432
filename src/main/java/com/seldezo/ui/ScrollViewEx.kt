/*
 * ScrollView that can paint a drawable strip pinned to its visible top edge, keep its scroll
 * offsets across instance-state save and restore, and report size changes to one listener. The
 * drawable and its height come from XML attributes or the two setters. The strip is drawn in
 * dispatchDraw after the children, so it overlays the content. The sized flag is set by
 * onSizeChanged and cleared on detach.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView
import com.ibnux.banten.R

class ScrollViewEx : ScrollView {

    companion object {
        /** The style a ScrollViewEx is built with when none is given. */
        const val DEFAULT_STYLE = 0
    }

    interface SizeChangedListener {
        fun onSizeChanged2(width: Int, height: Int)
    }

    /**
     * Scroll offsets are written X then Y after the superclass state and read back in the same
     * order.
     */
    class SavedState : View.BaseSavedState {
        var scrollX2: Int = 0
            private set
        var scrollY2: Int = 0
            private set

        constructor(superState: Parcelable?) : super(superState)

        /**
         * A null parcel leaves both offsets at 0.
         */
        constructor(`in`: Parcel?) : super(`in`) {
            scrollX2 = `in`?.readInt() ?: 0
            scrollY2 = `in`?.readInt() ?: 0
        }

        fun setScrollX(value: Int) {
            scrollX2 = value
        }

        fun setScrollY(value: Int) {
            scrollY2 = value
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(scrollX2)
            out.writeInt(scrollY2)
        }

        /**
         * The framework uses this creator to rebuild SavedState objects from a parcel.
         */
        class SavedStateCreator : Parcelable.Creator<SavedState> {
            override fun createFromParcel(parcel: Parcel): SavedState {
                return SavedState(parcel)
            }

            override fun newArray(size: Int): Array<SavedState?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR = SavedStateCreator()
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.readAttributes(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        this.readAttributes(context, attrs, defStyle)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?, defStyle: Int) {
        if (attrs == null) return
        val a =
            context.obtainStyledAttributes(
                attrs, R.styleable.ScrollViewEx, defStyle, 0
            )
        // Indexes 0 and 1 follow the attribute order in R.styleable.ScrollViewEx: the
        // drawable, then the height.
        setTopForegroundDrawable(a.getDrawable(0))
        setTopForegroundHeight(a.getDimensionPixelSize(1, 0))
        a.recycle()
        // Drawing is only switched on when both a drawable and a positive height are present.
        if (this.topForeground != null && this.topForegroundHeight > 0) {
            setWillNotDraw(false)
        }
    }

    @SuppressLint("DrawAllocation")
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (this.topForegroundHeight > 0 && this.topForeground != null) {
            // The canvas is already shifted by the scroll offset, so placing the bounds at it
            // keeps the strip at the top of the viewport. For example, with scrollY 300 and height
            // 12, the bounds run from 300 to 312.
            val l = this.scrollX
            val t = this.scrollY
            this.topForeground?.setBounds(l, t, l + width, t + this.topForegroundHeight)
            this.topForeground?.draw(canvas)
        }
    }

    private var topForeground: Drawable? = null
    private var topForegroundHeight = 0

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        sized = false
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // A state object of any other type is ignored, including the superclass call.
        val savedState = state as? SavedState ?: return
        super.onRestoreInstanceState(savedState.superState)
        // Zero offsets are skipped because they match a fresh view.
        if (savedState.scrollX2 > 0 || savedState.scrollY2 > 0) {
            // Posted so the scroll happens after the current restore pass, once the content can be
            // laid out.
            post { scrollTo(savedState.scrollX2, savedState.scrollY2) }
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        val ss = SavedState(superState)
        ss.setScrollX(this.scrollX)
        ss.setScrollY(this.scrollY)
        return ss
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Set before the listener runs, so the listener already sees isSized as true.
        sized = true
        val listener: SizeChangedListener? = this.sizeChangedListener
        if (listener != null) {
            listener.onSizeChanged2(w, h)
        }
    }

    fun setTopForegroundDrawable(value: Drawable?) {
        topForeground = value
        invalidate()
    }

    fun setTopForegroundHeight(value: Int) {
        topForegroundHeight = value
        invalidate()
    }

    private var sized = false
    val isSized: Boolean
        get() = sized

    private var sizeChangedListener: SizeChangedListener? = null

    /**
     * Holds only one listener; passing null removes it.
     */
    fun setEvents(e: SizeChangedListener?) {
        this.sizeChangedListener = e
    }
}
