/*
 * Observer that shows imageView with the drawable for a received Int resource id, loaded through
 * the fragment's resources, and hides it with GONE when the value is null.
 */
package com.seldezo.onboarding.view

import android.view.View
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer

class ImageViewObserver(
    val imageView: ImageView,
    val fragment: OnboardingFlowChoiceFragment
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        // A non-null value that is not an Int throws ClassCastException.
        val resId = value as Int?
        if (resId != null) {
            imageView.visibility = View.VISIBLE
            imageView.setImageDrawable(ResourcesCompat.getDrawable(fragment.resources, resId, null))
        } else {
            imageView.visibility = View.GONE
        }
    }
}
