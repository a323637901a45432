package com.seldezo.onboarding.viewmodel

import app.language.TextFormatter
import com.seldezo.onboarding.model.SurveyQuestion
import onboarding.OnboardingRouter
import onboarding3.TeamsSurvey

/**
 * One survey screen of the onboarding: the question it shows, given by the screen's arguments.
 */
class OnboardingSurveyViewModel(
    strings: TextFormatter,
    navigator: OnboardingRouter,
    val surveys: TeamsSurvey
) : EmailViewModelBase(strings, navigator) {
    var question: SurveyQuestion? = null

    fun currentQuestion(): SurveyQuestion? = question

    override fun refreshData() = Unit
}
