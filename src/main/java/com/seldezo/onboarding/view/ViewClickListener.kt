/*
 * Handles clicks by kind: 0 submits team creation, 1 opens battery settings, and other kinds
 * notify the sign-in view model.
 */
package com.seldezo.onboarding.view

import android.view.View
import com.seldezo.ui.UiUtils
import com.seldezo.ui.settings.behavior.SettingsBehaviorActivity
import webex.WebexSignInScreen

class ViewClickListener(
  private val target: Any,
  private val kind: Int
) : View.OnClickListener {
  override fun onClick(view: View?) {
    when (kind) {
      0 -> {
        (target as TeamCreationFragment).also {
          val model = it.getModel()
          // Each stored survey answer is reported to analytics before submitting, and with no
          // wrapper model or no answers it submits directly.
          it.getWrapperModel()?.surveyAnswers()?.forEach {
            model.analytics.onSurveyAnswered(it.key, it.value)
          }
          model.submit()
        }
      }
      1 -> {
        (target as SettingsBehaviorActivity).also {
          // Battery settings open only while the activity is alive.
          if (it.isAlive()) {
            UiUtils.openBatterySettings(it)
          }
        }
      }
      else -> {
        (target as WebexSignInScreen).also { it.signInViewModel().onButtonClick() }
      }
    }
  }
}
