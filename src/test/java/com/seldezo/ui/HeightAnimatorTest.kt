package com.seldezo.ui

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Collapsing a panel: once the 200 ms animation ends the view is gone and its layout height is back to what it was. */
@RunWith(RobolectricTestRunner::class)
class HeightAnimatorTest {
    @Test
    fun collapsedViewEndsGoneWithItsHeightRestored() {
        val context = RuntimeEnvironment.getApplication()
        val parent = FrameLayout(context)
        val view = View(context)
        parent.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120))
        parent.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        parent.layout(0, 0, 300, 300)

        HeightAnimator.factory.collapseView(view)
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, view.visibility)
        assertEquals(120, view.layoutParams.height)
    }
}
