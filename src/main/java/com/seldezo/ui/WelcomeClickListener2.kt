/*
 * Handles two clicks chosen by type: 0 shows the previous emergency on a DetailsScreen, and any
 * other value opens sign-in from the welcome screen.
 */
package com.seldezo.ui

import android.content.Intent
import android.view.View

class WelcomeClickListener2(val target: Any, val type: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (type) {
            0 -> DetailsScreen.showPreviousEmergency(target as DetailsScreen)
            else -> {
                val activity = target as WelcomeActivity
                val intent = Intent(activity, SigninActivity::class.java)
                // The mesh, welcome and context extras go with the sign-in intent, and its result
                // returns to WelcomeActivity under request code 1.
                intent.putExtra("mesh", true)
                intent.putExtra("welcome", true)
                intent.putExtra("context", "welcome_zellowork_btn")
                activity.startActivityForResultWithOptionsSafely(intent, 1, null)
            }
        }
    }
}
