package com.seldezo.onboarding.viewmodel

import android.os.Bundle
import com.seldezo.onboarding.model.SurveyChoice
import com.seldezo.onboarding.model.SurveyQuestion
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInViewModel

/**
 * Host view model of the team onboarding screens (layout onboarding_wrapper). It keeps what the
 * steps share: the survey answers, the team name and the e-mail address.
 */
class OnboardingWrapperViewModel(
    environment: PlugInEnvironment,
    bundle: Bundle?
) : PlugInViewModel(environment, bundle) {
    private val answers = LinkedHashMap<SurveyQuestion, SurveyChoice>()
    private var teamName: String? = null
    private var email: String? = null

    /** The choice picked earlier for the question, or null. */
    fun selectedChoice(question: SurveyQuestion): SurveyChoice? = answers[question]

    /** Stores the choice picked for the question, replacing an earlier one. */
    fun setChoice(question: SurveyQuestion, choice: SurveyChoice) {
        answers[question] = choice
    }

    /** Each answered question with the choice picked for it. */
    fun surveyAnswers(): Map<SurveyQuestion, SurveyChoice> = answers

    fun setTeamName(name: String?) {
        teamName = name
    }

    fun handleEmailFilled(address: String?) {
        email = address
    }
}
