package com.seldezo.ui

import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.AbsListView

/**
 * Gesture listener that reports list scrolling either as flinging or as dragging.
 *
 * @property scrollListener Callback interface for communicating with listeners related to this
 * class.
 */
class ScrollGestureListener(private val scrollListener: ScrollCallback) :
    GestureDetector.SimpleOnGestureListener(),
    AbsListView.OnScrollListener {
    /** Variable that tracks whether or not the list view is in a semi-smooth flinging state. */
    private var flinging: Boolean = false

    //
    // GestureDetector.SimpleOnGestureListener overrides
    //

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        // Touch scrolls also set the flag, so any detected gesture routes list scrolls to
        // onFlingScroll until the list goes idle.
        flinging = true
        return super.onScroll(e1, e2, distanceX, distanceY)
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        flinging = true
        return super.onFling(e1, e2, velocityX, velocityY)
    }

    //
    // AbsListView.OnScrollListener overrides
    //

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // onDragScroll runs only when no gesture has set the flag since the last idle state.
        if (flinging) {
            scrollListener.onFlingScroll(view, firstVisibleItem, visibleItemCount, totalItemCount)
        } else {
            scrollListener.onDragScroll(view, firstVisibleItem, visibleItemCount, totalItemCount)
        }
    }

    /**
     * Only the idle state clears the flag; other scroll-state changes leave it as it is.
     */
    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            flinging = false
            scrollListener.onScrollIdle()
        }
    }

    /**
     * Callback interface for listeners of this class.
     */
    interface ScrollCallback {
        /**
         * The list view has stopped scrolling
         */
        fun onScrollIdle()

        /**
         * The list view is flinging.
         */
        fun onFlingScroll(
            view: AbsListView?,
            firstVisibleItem: Int,
            visibleItemCount: Int,
            totalItemCount: Int
        )

        /**
         * The list view is being dragged manually.
         */
        fun onDragScroll(
            view: AbsListView?,
            firstVisibleItem: Int,
            visibleItemCount: Int,
            totalItemCount: Int
        )
    }
}
