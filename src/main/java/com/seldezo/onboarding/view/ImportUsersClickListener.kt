/*
 * Click listener that sends a click, by kind, to one of five targets: the onboarding choice
 * fragment's import handler, opening ImportUsersActivity from AddUserActivity, ChatController's
 * footer click, ProfileActivity's QR code, or CameraCaptureActivity's zoom out. target must be the
 * type its kind casts to, otherwise onClick throws ClassCastException.
 */
package com.seldezo.onboarding.view

import android.content.Intent
import android.view.View
import com.seldezo.ui.KeyboardUtils
import com.seldezo.ui.AddUserActivity
import com.seldezo.ui.ChatController
import com.seldezo.ui.ImportUsersActivity
import com.seldezo.ui.ProfileActivity
import com.seldezo.ui.camera.CameraCaptureActivity

class ImportUsersClickListener(val target: Any, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> (target as OnboardingFlowChoiceFragment).viewModel.handleImportUsingButtonClick()
            1 -> {
                val activity = target as AddUserActivity
                // The keyboard is hidden before leaving, and the result returns to AddUserActivity
                // under request code 11, with both flags false and no name extra.
                KeyboardUtils.hideKeyboard(activity)
                val intent = Intent(activity, ImportUsersActivity::class.java)
                intent.putExtra("isSignUp", false)
                intent.putExtra("contactsOnSeldezo", false)
                intent.putExtra("name", null as String?)
                activity.startActivityForResult(intent, 11)
            }
            2 -> ChatController.onFooterClick(target as ChatController)
            3 -> ProfileActivity.showQrCode(target as ProfileActivity)
            else -> CameraCaptureActivity.zoomOut(target as CameraCaptureActivity)
        }
    }
}
