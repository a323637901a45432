/*
 * Each kind runs one of seven actions: contacts import on the onboarding choice fragment,
 * AddUserActivity's email invite, calling target as a lambda, ChatController and ProfileActivity
 * handlers, selecting a menu item, or cycling CameraCaptureActivity's flash mode.
 */
package com.seldezo.onboarding.view

import android.app.Activity
import android.view.MenuItem
import android.view.View
import com.seldezo.ui.AddUserActivity
import com.seldezo.ui.ChatController
import com.seldezo.ui.ProfileActivity
import com.seldezo.ui.camera.CameraCaptureActivity

// Shared click listener; kind selects the action run for target.
class OnboardingActionClickListener(val target: Any, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> (target as OnboardingFlowChoiceFragment).viewModel.handleContactsImportClick()
            1 -> AddUserActivity.sendEmailInvite(target as AddUserActivity)
            // The cast is unchecked, so target must be a function that takes no arguments.
            2 -> (target as () -> Unit)()
            3 -> ChatController.handleFooterClick(target as ChatController)
            4 -> ProfileActivity.handleShieldClick(target as ProfileActivity)
            5 -> {
                val item = target as MenuItem
                val caller = view.context
                // The item is selected only when the clicked view's context is itself an Activity,
                // with feature id 0, the options panel.
                if (caller is Activity) {
                    caller.onMenuItemSelected(0, item)
                }
            }
            else -> CameraCaptureActivity.cycleFlashMode(target as CameraCaptureActivity)
        }
    }
}
