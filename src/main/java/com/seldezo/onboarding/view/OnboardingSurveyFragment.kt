package com.seldezo.onboarding.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.core2.FeatureFlags
import app.language.TextFormatter
import app.listeners.SurveyChoiceAdapter
import com.ibnux.banten.R
import com.seldezo.onboarding.model.SurveyChoice
import com.seldezo.onboarding.model.SurveyQuestion
import com.seldezo.onboarding.viewmodel.OnboardingSurveyViewModel

/**
 * One onboarding survey question (arguments "question_key" and "next_screen_key"); picking a
 * choice stores it with the onboarding and goes on to the next screen.
 */
class OnboardingSurveyFragment : HiltOnboardingSurveyBaseFragment<OnboardingSurveyViewModel>(), SurveyChoiceAdapter.OnChoiceListener {
    /** Where a picked choice leads. */
    enum class NextScreen { TEAM_SIZE, TEAM_CREATION }

    lateinit var featureFlags: FeatureFlags
    val viewModel: OnboardingSurveyViewModel by lazy {
        ViewModelProvider(this)[OnboardingSurveyViewModel::class.java]
    }
    val languageManager: TextFormatter
        get() = viewModel.strings

    override fun getModel(): OnboardingSurveyViewModel = viewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_onboarding_survey, container, false)
        @Suppress("DEPRECATION")
        val question = requireArguments().getParcelable<SurveyQuestion>("question_key")
        viewModel.question = question
        if (question != null) {
            view.findViewById<TextView>(R.id.survey_question).text = languageManager.lookupString(question.titleLanguageKey)
            SurveyListObserver(view.findViewById<RecyclerView>(R.id.survey_choices), this).onChanged(question.choices)
        }
        viewModel.navigator.fragment = this
        return view
    }

    override fun onChoiceSelected(adapter: SurveyChoiceAdapter, choice: SurveyChoice) {
        val question = viewModel.currentQuestion() ?: return
        getWrapperModel()?.setChoice(question, choice)
        @Suppress("DEPRECATION")
        when (requireArguments().getSerializable("next_screen_key") as NextScreen?) {
            NextScreen.TEAM_SIZE -> viewModel.navigator.showTeamSizeSurvey(viewModel.surveys.getTeamSizeQuestion())
            else -> viewModel.navigator.showTeamCreation()
        }
    }
}
