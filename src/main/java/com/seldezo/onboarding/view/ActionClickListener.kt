/*
 * Routes a view click to one of three handlers picked by kind. Kind 0 asks the flow-choice
 * fragment's model to handle the choice. Kind 1 passes the chat controller to its static action
 * handler, and any other value opens the camera screen's gallery.
 */
package com.seldezo.onboarding.view

import android.view.View
import com.seldezo.ui.ChatController
import com.seldezo.ui.camera.CameraCaptureActivity

class ActionClickListener(
  private val target: Any,
  private val kind: Int
) : View.OnClickListener {
  override fun onClick(view: View?) {
    // Kinds other than 0 and 1 expect a CameraCaptureActivity (its gallery button). A mismatched
    // target throws ClassCastException.
    when (kind) {
      0 -> {
        (target as OnboardingFlowChoiceFragment).also {
          it.getModel().onChoiceClicked()
        }
      }
      1 -> {
        (target as ChatController).also {
          ChatController.onActionClick(it)
        }
      }
      else -> {
        (target as CameraCaptureActivity).also {
          CameraCaptureActivity.openGallery(it)
        }
      }
    }
  }
}
