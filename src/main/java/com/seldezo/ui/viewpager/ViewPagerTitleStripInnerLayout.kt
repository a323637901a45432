/*
 * Lays the strip's tabs out as equal-width cells. addTab gives each tab width 0 and weight 1.
 * Measuring caps the width at maxWidth, and any layout that changes the size notifies
 * tabSizeChangedListener.
 */
package com.seldezo.ui.viewpager

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

class ViewPagerTitleStripInnerLayout: LinearLayout {

	var tabSizeChangedListener: ViewPagerTitleStrip.TabSizeChangedListener? = null
	private var lastWidth = 0
	private var lastHeight = 0

	var maxWidth = Int.MAX_VALUE
		set(value) {
			field = value
			requestLayout()
		}

	constructor(context: Context): super(context)

	@Suppress("unused")
	constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

	@Suppress("unused")
	constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle)

	/**
	 * Drops children from every other add path, so addTab is the only way in.
	 */
	override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
		// Do nothing
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		tabSizeChangedListener = null
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		super.onLayout(changed, left, top, right, bottom)
		val width = right - left
		val height = bottom - top
		// The size starts at 0x0, so the first layout with a non-zero size notifies the listener
		// if one is set.
		if ((width != lastWidth) || (height != lastHeight)) {
			lastWidth = width
			lastHeight = height
			tabSizeChangedListener?.onTabSizeChanged()
		}
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// Example: maxWidth 400 under a 1080px spec measures with 400 in the same mode; a zero or
		// negative maxWidth disables the cap.
		if ((maxWidth > 0) && (maxWidth < MeasureSpec.getSize(widthMeasureSpec))) {
			val mode = MeasureSpec.getMode(widthMeasureSpec)
			super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, mode), heightMeasureSpec)
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec)
		}
	}

	fun addTab(child: View) {
		// Existing LinearLayout params are reused and changed in place; otherwise new params keep
		// the child's height, or use MATCH_PARENT.
		val lp = (child.layoutParams as? LayoutParams) ?: LayoutParams(0, child.layoutParams?.height ?: ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
		lp.width = 0
		lp.weight = 1f
		super.addView(child, childCount, lp)
	}
}
