/*
 * Holds what a toolbar header displays: two titles, a profile image source, a status drawable, and
 * tap and long-press actions.
 */
package com.seldezo.ui

import accounts.AccountBase
import android.graphics.drawable.Drawable

data class ToolbarHeader(
    val title: String? = null,
    var title2: String? = null,
    var profileImage: AccountBase? = null,
    var statusDrawable: Drawable? = null,
    var profileAction: (() -> Unit)? = null,
    var longPressAction: (() -> Unit)? = null,
)
