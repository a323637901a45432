/*
 * Dispatches a click by the integer kind: 0 runs the details screen's primary action, 1 starts a
 * password change, any other signs in.
 */
package com.seldezo.ui

import android.view.View

class ActivityClickListener2(
    private val kind: Int,
    private val target: Any
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> DetailsScreen.onPrimaryClick(target as DetailsScreen)
            1 -> ((target as MeshUserProfileActivity).getHelper() as ProfilePictureEditor).startChangePassword()
            else -> (target as SigninActivity).signIn()
        }
    }
}
