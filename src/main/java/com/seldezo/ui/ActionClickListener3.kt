/*
 * Runs one of three click actions chosen by type: an exit confirmation on the main screen, a speed
 * change in chat, or the welcome screen's next onboarding step, whose target depends on a feature
 * flag.
 */
package com.seldezo.ui

import android.content.Intent
import android.view.View
import app.core2.FeatureFlags
import onboarding.OnboardingListener.Screen
import com.ibnux.banten.R
import com.seldezo.onboarding.viewmodel.OnboardingWrapperViewModel
import com.seldezo.platform.plugins.PlugInManager
import com.seldezo.platform.plugins.PlugInServices
import com.seldezo.plugins.PlugInActivityRequest
import emergency.ExitReason

/**
 * Type 0 needs a MainActivity, 1 a ChatController and any other value a WelcomeActivity; a
 * mismatched target throws ClassCastException.
 */
class ActionClickListener3(val target: Any, val type: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (type) {
            // Asks to confirm an exit with reason EXIT, passing null for the three optional
            // arguments and false for the flag.
            0 -> (target as MainActivity).confirmEmergencyExit(ExitReason.EXIT, null, null, null, false)
            1 -> (target as ChatController).cycleSpeed()
            else -> {
                val activity: WelcomeActivity = target as WelcomeActivity
                // With teams off, the welcome screen is recorded as shown before sign-up opens,
                // and its result returns to WelcomeActivity under request code 8. With teams on,
                // the fork screen is shown and onboarding starts as a plug-in activity instead.
                if (!FeatureFlags.getInstance().isTeamsEnabled)  {
                    activity.startupCoordinator.onScreenShown(Screen.WELCOME_SCREEN)
                    activity.startActivityForResultWithOptionsSafely(Intent(activity, SignupActivity::class.java), 8, null)
                } else {
                    activity.startupCoordinator.showForkScreen()
                    // The services object must be a PlugInManager, or the cast on the next line
                    // throws.
                    val mgr = PlugInServices.getServices()
                    (mgr as PlugInManager).startPlugInActivity(PlugInActivityRequest(OnboardingWrapperViewModel::class.java, R.layout.onboarding_wrapper))
                }
            }
        }
    }
}
