/*
 * Kind 0 forwards the click to handleResendClick on EmailConfirmationFragment's view model, and
 * any other kind calls CameraCropActivity.decreaseCropWidth; target must match kind.
 */
package com.seldezo.onboarding.view

import android.view.View
import com.seldezo.ui.camera.cropping.CameraCropActivity

class EmailConfirmationClickListener(val target: Any, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> (target as EmailConfirmationFragment).viewModel.handleResendClick()
            else -> CameraCropActivity.decreaseCropWidth(target as CameraCropActivity)
        }
    }
}
