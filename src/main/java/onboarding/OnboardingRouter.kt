/*
 * FragmentOnboardingRouter navigates through the assigned fragment, so fragment must be set before
 * any other method is called.
 */
package onboarding

import androidx.fragment.app.Fragment
import com.seldezo.onboarding.model.SurveyQuestion

interface OnboardingRouter {
    var fragment: Fragment?

    fun showSignupEmail(email: String)

    fun finishFlow()

    fun showIndustrySurvey(question: SurveyQuestion)

    fun showTeamSizeSurvey(question: SurveyQuestion)

    fun showTeamCreation()

    fun showEmailConfirmation(email: String)

    fun onFlowChoice()
}
