/*
 * Observer that rebuilds the survey RecyclerView for each new choice list: it installs a fresh
 * SurveyChoiceAdapter and a vertical LinearLayoutManager, then marks the choice the wrapper view
 * model remembers for the fragment's current question. Selection restore is skipped when the
 * wrapper model, the current question or the stored choice is null.
 */
package com.seldezo.onboarding.view

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.listeners.SurveyChoiceAdapter
import com.seldezo.onboarding.model.SurveyChoice
import com.seldezo.onboarding.model.SurveyQuestion
import com.seldezo.onboarding.viewmodel.OnboardingWrapperViewModel

class SurveyListObserver(
    val recyclerView: RecyclerView,
    val fragment: OnboardingSurveyFragment
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        // value must be a non-null List; the cast does not check element types.
        val choices = value as List<SurveyChoice>
        // A new adapter for each list drops any selection held by the previous one, so the stored
        // choice is applied again below.
        recyclerView.adapter = SurveyChoiceAdapter(choices, fragment.languageManager, fragment)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
        val model: OnboardingWrapperViewModel? = fragment.getWrapperModel()
        if (model != null) {
            val question: SurveyQuestion? = fragment.viewModel.currentQuestion()
            if (question != null) {
                // Restore the choice previously picked for this question
                val choice: SurveyChoice? = model.selectedChoice(question)
                if (choice != null) {
                    (recyclerView.adapter as SurveyChoiceAdapter).setSelectedChoice(choice)
                }
            }
        }
    }
}
