/*
 * Floats a header view over a list and slides it in and out as the list moves. A ListView child
 * goes to the bottom and reports scrolling to a ScrollGestureListener, which also receives touch
 * events through the gesture detector; the ScrollCallback methods here react to it. On a fling,
 * the header item for the row above the first visible row is looked up, bound and slid down. Once
 * scrolling goes idle, a timer slides the header back up after one second. headerState records
 * idle, scrolling or slide in progress, and a show that arrives mid-slide waits in
 * pendingAnimation.
 */
package com.seldezo.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ListView
import androidx.core.view.GestureDetectorCompat
import timer.DefaultTimer

class StickyHeaderLayout<HeaderItemType> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle), ScrollGestureListener.ScrollCallback {
    /**
     * Maps a list position to the item whose header should show; while it is null, flings clear
     * the header.
     */
    var headerIdentifier: HeaderIdentifier<HeaderItemType>? = null
    var headerViewHolder: HeaderViewHolder<HeaderItemType>? = null

    private var headerView: View? = null
    private var currentHeaderItem: HeaderItemType? = null
    /**
     * Runs the delayed hide scheduled by onScrollIdle; showHeader stops it, which cancels any
     * pending hide.
     */
    private val headerTimer = DefaultTimer()
    private var headerState = STATE_LIST_IDLE
    /**
     * Holds a slide-in requested while another slide runs. Only the latest request is kept, and
     * onScrollIdle discards it.
     */
    private var pendingAnimation: Animation? = null
    /**
     * addView reads this, so it must be set before any ListView child is added; the init block
     * sets it during construction.
     */
    private lateinit var scrollWatcher: ScrollGestureListener
    private lateinit var gestureDetector: GestureDetectorCompat

    companion object {
        /** DispatchRunnable3's call: hides the layout's header. */
        @JvmStatic
        fun hideHeader(layout: StickyHeaderLayout<*>) = layout.hideHeader()

        private const val HEADER_SHOW_DELAY_IN_MILLIS: Long = 1000
        private const val HEADER_ANIMATION_DURATION: Long = 400

        private const val STATE_LIST_IDLE: Int = 1
        private const val STATE_LIST_SCROLL: Int = 2
        private const val STATE_HEADER_IN_PROGRESS: Int = 3
    }

    interface HeaderIdentifier<T> {
        fun getHeaderForPosition(position: Int): T?
    }

    interface HeaderViewHolder<T> {
        fun bindView(view: View?, item: T?)
        fun obtainView(convertView: View?, parent: ViewGroup?): View?
    }

    /**
     * Marks a slide as in progress before starting it, so a show that arrives meanwhile is queued
     * rather than started. The header moves up by its own height, and fillAfter keeps it there
     * once the slide ends.
     */
    private fun hideHeader() {
        headerState = STATE_HEADER_IN_PROGRESS
        headerTimer.stop()
        headerView?.let { hv ->
            val animation = TranslateAnimation(0.0f, 0.0f, 0.0f, -hv.height.toFloat())
            animation.duration = HEADER_ANIMATION_DURATION
            animation.fillAfter = true
            animation.setAnimationListener(HideHeaderAnimationListener(this as StickyHeaderLayout<Any>))
            hv.startAnimation(animation)
        }
    }

    // Read and set by the slide listeners when a slide ends.
    internal fun setState(state: Int) {
        headerState = state
    }

    internal fun getPendingAnimation(): Animation? = pendingAnimation

    internal fun getHeaderView(): View? = headerView

    internal fun clearPendingAnimation() {
        pendingAnimation = null
    }

    /**
     * Binds a null item, and showHeader then starts no slide because there is nothing to show.
     */
    private fun resetHeader() {
        currentHeaderItem = null
        bindHeader(headerViewHolder)
    }

    /**
     * Stopping the timer first cancels a hide scheduled by onScrollIdle. No slide starts while the
     * list is scrolling or when no item is bound. During another slide the new one is queued
     * instead, replacing any request queued earlier.
     */
    private fun showHeader() {
        headerTimer.stop()
        if (headerState == STATE_LIST_SCROLL) {
            return
        }
        if (currentHeaderItem != null) {
            headerView?.let {
                val animation = TranslateAnimation(0.0f, 0.0f, -it.height.toFloat(), 0.0f)
                animation.duration = HEADER_ANIMATION_DURATION
                animation.fillAfter = true
                animation.setAnimationListener(ShowHeaderAnimationListener(this as StickyHeaderLayout<Any>))
                if (headerState == STATE_HEADER_IN_PROGRESS) {
                    pendingAnimation = animation
                } else {
                    headerState = STATE_HEADER_IN_PROGRESS
                    it.startAnimation(animation)
                }
            }
        }
    }

    /**
     * Creates the header view once, on first use; if obtainView returns null, nothing is bound.
     * The view is appended after the list, which addView keeps at index 0, so the header draws on
     * top.
     */
    private fun bindHeader(headerViewHolder: HeaderViewHolder<HeaderItemType>?) {
        headerViewHolder ?: return
        if (headerView == null) {
            headerView = headerViewHolder.obtainView(null, this)
            headerView ?: return
            addView(headerView)
        }

        headerViewHolder.bindView(headerView, currentHeaderItem)
        if (headerState != STATE_LIST_SCROLL) {
            showHeader()
        }
    }

    /**
     * Drag scrolling only clears the header, when no rows are visible; it never shows it.
     */
    override fun onDragScroll(listView: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (visibleItemCount == 0) {
            resetHeader()
        }
    }

    /**
     * Looks up the header for the row before the first visible one. With firstVisibleItem 5 it
     * queries position 4, and with firstVisibleItem 0 it queries -1.
     */
    override fun onFlingScroll(listView: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (visibleItemCount == 0) {
            resetHeader()
        } else {
            if (listView == null) {
                return
            }

            // Runs before the item is updated, so a slide starts here only if an item was already
            // bound. bindHeader below covers an item that was just found.
            showHeader()

            // Rebinds only when the item differs by equals, so repeated events within one section
            // do not rebind. The header is cleared when no identifier is set.
            headerIdentifier?.let { hi ->
                val headerItem = hi.getHeaderForPosition(firstVisibleItem - 1)
                if (headerItem != currentHeaderItem) {
                    currentHeaderItem = headerItem
                    bindHeader(headerViewHolder)
                }
            } ?: resetHeader()
        }
    }

    /**
     * Schedules a hide only if the header is not idle and no hide is already pending, so repeated
     * idle callbacks do not stack timers.
     */
    override fun onScrollIdle() {
        pendingAnimation = null
        if (headerState != STATE_LIST_IDLE && !headerTimer.isRunning) {
            headerTimer.schedule((HEADER_SHOW_DELAY_IN_MILLIS), { hideHeader() },
                "show list header")
        }
    }

    /**
     * Other children keep their requested index. The single-argument addView appends, which places
     * the header above the list.
     */
    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        var i = index
        // List views go below the header and report their scrolling to the watcher
        if (child is ListView) {
            child.setOnScrollListener(scrollWatcher)
            i = 0
        }
        super.addView(child, i, params)
    }

    fun initDetectors(context: Context) {
        val watcher = ScrollGestureListener(this)
        scrollWatcher = watcher
        gestureDetector = GestureDetectorCompat(context, watcher)
    }

    /**
     * Touches are only observed for gesture detection; returning super's result means this layout
     * never intercepts on its own.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null) {
            gestureDetector.onTouchEvent(ev)
        }

        return super.onInterceptTouchEvent(ev)
    }

    init {
        initDetectors(context)
    }
}
