/*
 * Extends the appcompat list menu item view so that a LinearLayout child added with a fixed height
 * wraps its content instead, and keeps the theme's preferred dropdown item height as its minimum.
 */
package com.seldezo.ui.control

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.view.menu.ListMenuItemView
import com.seldezo.ui.AdapterUtils
import com.ibnux.banten.R

@SuppressLint("RestrictedApi")
class ListMenuItemViewEx : ListMenuItemView {

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @SuppressLint("PrivateResource")
    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (child is LinearLayout) {
            child.layoutParams?.let { params ->
                if (params.height > 0) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    val height = AdapterUtils.getAttrDimension(context, R.attr.dropdownListPreferredItemHeight)
                    // A non-positive result from the attribute lookup leaves the child's minimum
                    // height as it was.
                    if (height > 0) {
                        child.minimumHeight = height
                    }
                }
            }
        }
    }
}
