package com.seldezo.onboarding.view

import android.view.View
import com.seldezo.ui.SignupActivity
import com.seldezo.ui.camera.cropping.CameraCropActivity

class SignupClickListener(val target: Any, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Any kind other than 0 or 1 closes the crop screen (its close button); target must match kind.
        when (kind) {
            0 -> (target as EmailConfirmationFragment).viewModel.handleOpenEmailAppClick()
            1 -> SignupActivity.handleSubmitButtonClick(target as SignupActivity)
            else -> CameraCropActivity.onCloseClicked(target as CameraCropActivity)
        }
    }
}
