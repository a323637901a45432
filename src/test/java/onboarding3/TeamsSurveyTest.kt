package onboarding3

import android.os.Bundle
import android.os.Parcel
import com.seldezo.onboarding.model.SurveyQuestion
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Team sign-up survey: each question reaches its screen through a Bundle and names its own analytics event. */
@RunWith(RobolectricTestRunner::class)
class TeamsSurveyTest {

    private fun throughBundle(question: SurveyQuestion): SurveyQuestion? {
        val out = Bundle().apply { putParcelable("question_key", question) }
        val parcel = Parcel.obtain()
        try {
            out.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            val back = Bundle.CREATOR.createFromParcel(parcel)
            back.classLoader = SurveyQuestion::class.java.classLoader
            @Suppress("DEPRECATION")
            return back.getParcelable("question_key")
        } finally {
            parcel.recycle()
        }
    }

    @Test
    fun questionsSurviveTheScreenHandOverAndKeepTheirEvents() {
        val survey = TeamsSurvey()
        val size = survey.getTeamSizeQuestion()
        val industry = survey.getIndustryQuestion()

        assertEquals(size, throughBundle(size))
        assertEquals(industry, throughBundle(industry))

        assertEquals("onboarding_team_size_selected", size.analyticsEventKey)
        assertEquals("team_size", size.analyticsParameter)
        assertEquals("onboarding_industry_selected", industry.analyticsEventKey)
        assertEquals("industry", industry.analyticsParameter)
        assertEquals(6, size.choices.size)
        assertEquals(9, industry.choices.size)
        assertEquals("onboarding_teams_survey_industry_answer_4", industry.choices[3].title)
        assertEquals("4", industry.choices[3].value)
    }
}
