/*
 * Makes the pager as tall as its tallest child whenever the parent does not fix its height. Width
 * comes from the normal ViewPager measurement.
 */
package com.seldezo.ui

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class WrapContentHeightViewPager : ViewPager {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    @Override
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val measureMode = MeasureSpec.getMode(heightMeasureSpec)
        if (measureMode == MeasureSpec.EXACTLY) {
            // No need to measure children, nothing to do here
            return
        }

        var maxChildHeight = 0
        var childHeight: Int
        var internalMeasureSpec: Int
        // Each child is measured with the pager's own specs. Under AT_MOST a child counts for at
        // most the spec size; under UNSPECIFIED it counts for its full measured height. With
        // AT_MOST 500 and children of 300 and 700, the pager gets 500.
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child?.measure(widthMeasureSpec, heightMeasureSpec)
            internalMeasureSpec = MeasureSpec.getMode(heightMeasureSpec)
            childHeight = if (internalMeasureSpec != MeasureSpec.EXACTLY) {
                if (internalMeasureSpec == MeasureSpec.AT_MOST) {
                    Math.min(
                        child?.measuredHeight ?: 0,
                        MeasureSpec.getSize(heightMeasureSpec)
                    )
                } else {
                    child?.measuredHeight ?: 0
                }
            } else {
                MeasureSpec.getSize(heightMeasureSpec)
            }
            maxChildHeight = Math.max(maxChildHeight, childHeight)
        }

        // Only the height changes here, and with no children it becomes 0.
        setMeasuredDimension(measuredWidth, maxChildHeight)
    }
}
