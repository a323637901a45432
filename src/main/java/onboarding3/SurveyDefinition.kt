/*
 * Contract for supplying the team-size and industry survey questions.
 */
package onboarding3

import com.seldezo.onboarding.model.SurveyQuestion

abstract class SurveyDefinition {
    abstract fun getTeamSizeQuestion(): SurveyQuestion

    abstract fun getIndustryQuestion(): SurveyQuestion
}
