/*
 * Extends the tab row with a selection bar along its bottom edge that slides with scrolling. Color
 * and thickness come from the textColor and textSize attributes at construction. The parent strip
 * passes position, page count and offset to onPageScrolled2, which stores them and invalidates.
 * dispatchDraw then paints the bar over the tabs, one cell wide, where a cell is the inner row's
 * width divided by the page count.
 */
package com.seldezo.ui.viewpager

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue

/**
 * Draws a line to indicate the currently selected page in a [ViewPager].
 */
class ViewPagerTabStrip : ViewPagerTitleStrip {
	private var indicatorColor = 0
	var indicatorHeight = 0f

	constructor(context: Context): super(context) {
		init(context, null, 0)
	}

	constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
		init(context, attrs, 0)
	}

	constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle) {
		init(context, attrs, defStyle)
	}

	private var selectedPosition: Int = 0
	private var pageCount: Int = 0
	private var positionOffset: Float = 0f
	private val paint = Paint()

	@SuppressLint("ResourceType")
	fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
		// Without attributes, indicatorHeight stays 0 and dispatchDraw draws nothing.
		if (attrs != null) {
			val ta = context.obtainStyledAttributes(attrs, TEXT_ATTRS, defStyle, 0)
			indicatorColor = ta.getColorStateList(1)?.defaultColor ?: 0
			// Falls back to 2dp converted to pixels when textSize is not set.
			indicatorHeight = ta.getDimension(0,
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, context.resources.displayMetrics))
			ta.recycle()
		}
		setWillNotDraw(false)
	}

	override fun dispatchDraw(canvas: Canvas) {
		super.dispatchDraw(canvas)
		if ((selectedPosition < 0) ||
			(pageCount <= 0) ||
			(indicatorHeight <= 0)
		) {
			return
		}
		run {
			canvas.save()
			paint.color = indicatorColor
			// Aligns x with the tab row's left edge and puts the bar's bottom at the height minus
			// bottom padding.
			canvas.translate(getChildAt(0)?.left?.toFloat() ?: 0f, height - paddingBottom - indicatorHeight)
			// Example: an inner row 300px wide with 3 pages gives 100px cells; position 1 with
			// offset 0.5 puts the bar from 150 to 250.
			val cellWidth = (getChildAt(0)?.width ?: 0).toFloat() / pageCount
			val left = cellWidth * (selectedPosition + positionOffset)
			canvas.drawRect(left, 0f, left + cellWidth, indicatorHeight, paint)
			canvas.restore()
		}
	}

	override fun onPageScrolled2(position: Int, count: Int, offset: Float) {
		selectedPosition = position
		pageCount = count
		positionOffset = offset
		invalidate()
	}

	companion object {

		private val TEXT_ATTRS = intArrayOf(android.R.attr.textSize, android.R.attr.textColor)
	}
}
