package com.seldezo.ui

import android.app.Activity
import android.content.Context

/**
 * Sharing contract for a ShareInfo: canShareItem reports whether shareItem can handle the item,
 * and showShareError reports the failure to the user.
 */
interface ShareHandler {
    /**
     * Verifies whether the specified `shareInfo` can be shared using [shareItem].
     * @param activity The calling activity
     * @param shareInfo The information that needs to be shared
     * @return `true` if the information can be shared, `false` if the information cannot be shared
     */
    fun canShareItem(activity: Activity?, shareInfo: ShareInfo): Boolean

    /**
     * Shares the specified information.
     * @param context The context
     * @param shareInfo The information that needs to be shared
     * @param canceled Whether the user canceled
     */
    fun shareItem(context: Context, shareInfo: ShareInfo, canceled: Boolean)

    /**
     * Shows an error message indicating that the information cannot be shared.
     * @param activity The calling activity
     * @param title The error title
     * @param body A human-readable error description (for the user)
     * @param details Optional details
     */
    fun showShareError(activity: Activity?, title: String?, body: String?, details: String?)
}
