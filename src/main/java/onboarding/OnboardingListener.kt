/*
 * Callbacks for onboarding analytics: screen views, network selection, survey answers and specific
 * view events.
 */
package onboarding

import com.seldezo.onboarding.model.SurveyChoice
import com.seldezo.onboarding.model.SurveyQuestion

interface OnboardingListener {
    fun onScreenShown(source: Screen)

    fun onNetworkSelected(
        networkName: String,
        publicDomain: Boolean,
    )

    fun onSurveyAnswered(
        question: SurveyQuestion,
        choice: SurveyChoice,
    )

    fun showCreateTeam()

    fun showForkScreen()

    fun showEmailConfirmation()

    /**
     * Each screen carries the string reported as its event name, which can differ from the
     * constant, for example FLOW_CHOICE reports "fork".
     */
    enum class Screen(val eventName: String) {
        ADD_ACCOUNT("add_account"),
        FLOW_CHOICE("fork"),
        WELCOME_SCREEN("welcome_screen"),
    }
}
