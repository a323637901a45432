/*
 * Dismisses its owner when a dialog button is pressed, whichever button it is: kind 0 closes the
 * email-edit fragment, and any other kind closes a BaseDialog.
 */
package com.seldezo.onboarding.view

import android.content.DialogInterface
import com.seldezo.ui.BaseDialog

class DialogClickListener(
  private val target: Any,
  private val kind: Int
) : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface?, which: Int) {
    when (kind) {
      0 -> {
        (target as EmailEditFragment).also {
          it.dismiss()
        }
      }
      else -> {
        (target as BaseDialog).also {
          it.dismiss()
        }
      }
    }
  }
}
