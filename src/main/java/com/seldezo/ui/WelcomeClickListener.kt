/*
 * Handles clicks by kind. Kind 0 advances the details screen to its next emergency, and any other
 * kind opens sign-in from the welcome activity.
 */
package com.seldezo.ui

import android.content.Intent
import android.view.View

class WelcomeClickListener(
    private val kind: Int,
    private val target: Any
) : View.OnClickListener {
    override fun onClick(v: View) {

        when (kind) {
            0 -> DetailsScreen.showNextEmergency(target as DetailsScreen)
            else -> {
                val self = target as WelcomeActivity
                val intent = Intent(self, SigninActivity::class.java)
                intent.putExtra("welcome", true)
                intent.putExtra("context", "welcome")
                // The sign-in result comes back to the welcome activity with request code 1.
                self.startActivityForResultWithOptionsSafely(intent, 1, null)
            }
        }
    }
}
