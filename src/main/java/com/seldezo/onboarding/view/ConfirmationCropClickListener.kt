/*
 * Kind 0 forwards the click to handleConfirmEmailClick on EmailConfirmationFragment's view model,
 * and any other kind calls CameraCropActivity.moveCropLeft; target must match kind.
 */
package com.seldezo.onboarding.view

import android.view.View
import com.seldezo.ui.camera.cropping.CameraCropActivity

class ConfirmationCropClickListener(val target: Any, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> (target as EmailConfirmationFragment).viewModel.handleConfirmEmailClick()
            else -> CameraCropActivity.moveCropLeft(target as CameraCropActivity)
        }
    }
}
