/*
 * Observer with three behaviours chosen by kind: kind 0 switches a FrameLayout child between
 * centered with no vertical padding and bottom-aligned with grid4 padding top and bottom; kind 1
 * shows or hides a LinearProgressIndicator and animates it to the new value; other kinds finish
 * LocationTrackingActivity when true arrives.
 */
package com.seldezo.onboarding.view

import android.animation.ObjectAnimator
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.seldezo.ui.AdapterUtils
import com.seldezo.ui.locationtracking.LocationTrackingActivity
import com.ibnux.banten.R

class LayoutProgressObserver(val target: Any?, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> {
                val view = target as View?
                val centered = value as Boolean
                // A null view is ignored, but value must still be a non-null Boolean.
                if (view != null) {
                    // This cast throws if the view has no layout params yet; params that are not
                    // FrameLayout params are set back on the view unchanged.
                    val layoutParams = view.layoutParams as ViewGroup.LayoutParams
                    val params = layoutParams as? FrameLayout.LayoutParams
                    if (params != null) {
                        if (centered) {
                            params.gravity = Gravity.CENTER
                            view.setPadding(view.paddingLeft, 0, view.paddingRight, 0)
                        } else {
                            params.gravity = Gravity.BOTTOM
                            val paddingLeft = view.paddingLeft
                            val grid4 = R.dimen.grid4
                            view.setPadding(
                                paddingLeft,
                                AdapterUtils.getResDimension(grid4),
                                view.paddingRight,
                                AdapterUtils.getResDimension(grid4)
                            )
                        }
                    }
                    // Assigning the params back makes the view request a new layout, so the
                    // gravity and padding changes take effect.
                    view.layoutParams = layoutParams
                }
            }
            1 -> {
                val indicator = target as LinearProgressIndicator
                val progress = value as Int?
                val visible = progress != null
                // Visibility is written only when it differs from the wanted state; a null
                // progress hides the indicator with GONE and skips the animation.
                if (indicator.visibility != View.VISIBLE && visible) {
                    indicator.visibility = View.VISIBLE
                } else if (indicator.visibility != View.GONE && !visible) {
                    indicator.visibility = View.GONE
                }
                if (progress != null) {
                    // Animates through the progress setter from the indicator's current value to
                    // the new one over 300 ms, for example from 20 up to 60.
                    ObjectAnimator.ofInt(indicator, "progress", indicator.progress, progress)
                        .setDuration(300L).start()
                }
            }
            else -> {
                val activity = target as LocationTrackingActivity
                // value must be a non-null Boolean; false leaves the activity open.
                if (value as Boolean) {
                    activity.finish()
                }
            }
        }
    }
}
