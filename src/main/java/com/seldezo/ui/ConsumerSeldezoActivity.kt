/*
 * Returns a style resource chosen by night mode: Consumer_White when night mode is on, otherwise
 * Consumer_Black.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import com.ibnux.banten.R

@SuppressLint("Registered")
open class ConsumerSeldezoActivity : SeldezoActivity() {
    final override fun getSelectedIndex(): Int {
        return if (isNightMode()) R.style.Consumer_White else R.style.Consumer_Black
    }
}
