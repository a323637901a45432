/*
 * Tracks touches on the owner's pressed row and feeds each event to a gesture detector. It selects
 * the row on press and hands off to scrolling once the finger moves sideways past the touch slop.
 * A copy of the down event is kept between calls and recycled on hand-off, release or cancel.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

class ListTouchListener(val owner: ChatController, detectorMode: Int) : View.OnTouchListener {
    /**
     * Touch slop.
     */
    private val touchSlop: Int

    /**
     * Gesture detector.
     */
    private val gestureDetector: GestureDetector

    /**
     * Pressed event.
     */
    private var pressedEvent: MotionEvent? = null

    init {
        touchSlop = ViewConfiguration.get(owner.parentActivity).scaledTouchSlop
        gestureDetector = owner.createGestureDetector(detectorMode)

    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // With no pressed view, the event is neither tracked nor passed to the detector.
        if (owner.pressedView == null) {
            return owner.isDragging
        }

        val action = event.action
        gestureDetector.onTouchEvent(event)
        if (action == MotionEvent.ACTION_DOWN) {
            // Copied with obtain because the framework reuses the passed event after this call;
            // the copy must be recycled later.
            pressedEvent = MotionEvent.obtain(event)
            owner.setLongPressArmed(false)
            v.isSelected = true
            return true
        }

        when (action) {
            MotionEvent.ACTION_MOVE -> {
                if (pressedEvent != null) {
                    // Only horizontal distance counts: with a slop of 16, a down at x 100 and a
                    // move to x 117 hands off, while vertical movement alone never does.
                    if (abs(event.x - pressedEvent!!.x) > touchSlop) {
                        if (!owner.isDragging) {
                            owner.setScrolling(true)
                            val c = owner.pressedView
                            c?.onTouchEvent(pressedEvent!!)
                        }

                        pressedEvent!!.recycle()
                        pressedEvent = null
                        return owner.isDragging
                    }

                    return true
                }

                if (!owner.isDragging) {
                    owner.setScrolling(true)
                }

                return owner.isDragging
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                owner.pressedView?.isSelected = false
                owner.setScrolling(false)

                if (pressedEvent != null) {
                    pressedEvent!!.recycle()
                    pressedEvent = null
                }

                return owner.isDragging
            }

            else -> return owner.isDragging
        }
    }


}
