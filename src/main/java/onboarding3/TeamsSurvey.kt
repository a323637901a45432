/*
 * Supplies the two onboarding survey questions, building a new SurveyQuestion on each call. Each
 * question pairs a title language key with a list of numbered choices, plus an analytics event key
 * and the parameter name under which the answer is reported. Each choice carries its own answer
 * language key, an integer and that same number as a string. The team-size question has six
 * choices and the industry question has nine.
 */
package onboarding3

import com.seldezo.onboarding.model.SurveyChoice
import com.seldezo.onboarding.model.SurveyQuestion

/**
 * Onboarding survey with team size and industry questions.
 */
class TeamsSurvey : SurveyDefinition() {
	override fun getTeamSizeQuestion(): SurveyQuestion {
		// Each choice key ends in _1 to _6, and its integer and string values match that suffix.
		// For example, answer_4 maps to 4 and "4", so adding a choice means extending the key, the
		// integer and the string together.
		return SurveyQuestion(
			titleLanguageKey = "onboarding_teams_survey_team_size_question",
			choices = listOf(
				SurveyChoice("onboarding_teams_survey_team_size_answer_1", 1, "1"),
				SurveyChoice("onboarding_teams_survey_team_size_answer_2", 2, "2"),
				SurveyChoice("onboarding_teams_survey_team_size_answer_3", 3, "3"),
				SurveyChoice("onboarding_teams_survey_team_size_answer_4", 4, "4"),
				SurveyChoice("onboarding_teams_survey_team_size_answer_5", 5, "5"),
				SurveyChoice("onboarding_teams_survey_team_size_answer_6", 6, "6"),
			),
			analyticsEventKey = "onboarding_team_size_selected",
			analyticsParameter = "team_size"
		)
	}

	/**
	 * Nine choices numbered the same way; analyticsEventKey and analyticsParameter differ from the
	 * team-size question.
	 */
	override fun getIndustryQuestion(): SurveyQuestion {
		// As with team size, the list and question are rebuilt on every call, so callers never
		// share one SurveyQuestion instance.
		return SurveyQuestion(
			titleLanguageKey = "onboarding_teams_survey_industry_question",
			choices = listOf(
				SurveyChoice("onboarding_teams_survey_industry_answer_1", 1, "1"),
				SurveyChoice("onboarding_teams_survey_industry_answer_2", 2, "2"),
				SurveyChoice("onboarding_teams_survey_industry_answer_3", 3, "3"),
				SurveyChoice("onboarding_teams_survey_industry_answer_4", 4, "4"),
				SurveyChoice("onboarding_teams_survey_industry_answer_5", 5, "5"),
				SurveyChoice("onboarding_teams_survey_industry_answer_6", 6, "6"),
				SurveyChoice("onboarding_teams_survey_industry_answer_7", 7, "7"),
				SurveyChoice("onboarding_teams_survey_industry_answer_8", 8, "8"),
				SurveyChoice("onboarding_teams_survey_industry_answer_9", 9, "9"),
			),
			analyticsEventKey = "onboarding_industry_selected",
			analyticsParameter = "industry"
		)
	}
}
