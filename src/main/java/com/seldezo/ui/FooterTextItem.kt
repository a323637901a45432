/*
 * Shows a footer line in a list as a single TextView. The text becomes tappable through Clickify
 * when a link is given, and is plain text otherwise.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.core2.DeviceInfo2
import app.core2.ImageUtils
import com.ibnux.banten.R

class FooterTextItem(
    private val text: String?,
    val link: String?
) : ItemListAdapter.ListItem {
    @SuppressLint("InflateParams")
    override fun createView(view: View?, parent: ViewGroup): View {
        var result = view
        // A recycled view is reused only if it is already a TextView; anything else is replaced by
        // a freshly inflated footer layout.
        if (view == null || view !is TextView) {
            result = LayoutInflater.from(parent.context)
                .inflate(R.layout.footer_text, null) as TextView
        }

        val tv = result as TextView
        if (ImageUtils.isEmpty(link)) {
            tv.text = text
        } else {
            Clickify.setClickableText(tv, text, Clickify.UrlHandler(link))
        }
        return tv
    }

    override fun getViewType(): Int {
        // The list adapter uses this fixed type to keep footer views apart from other row types
        // when recycling them.
        return -2
    }

    override fun isEnabled(): Boolean {
        // The row counts as enabled only when the link has visible characters and the device has
        // no touchscreen.
        return !link.isNullOrBlank() && !DeviceInfo2.hasTouchscreen()
    }
}
