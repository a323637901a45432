/*
 * Shows a list of channel categories. Picking the work category slides that list away and shows an
 * industry list. Any other category, or any industry, finishes the activity. Both lists report
 * taps to onChoiceSelected, which tells them apart by comparing the calling adapter with the
 * category list's adapter. The picks are kept in two fields, and finishWithResult copies them into
 * the result intent along with the caller's channelName extra.
 */
package com.seldezo.ui.consumerchannelquestionnaire

import app.chat.AppServices
import analytics.AnalyticsEvent
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.ibnux.banten.R
import com.seldezo.onboarding.model.SurveyChoice
import com.seldezo.ui.RecyclerViewEx
import com.seldezo.ui.SeldezoActivity
import app.core2.AppState
import app.listeners.SurveyChoiceAdapter

/**
 * Asks the user for a channel category and, for work channels, an industry,
 * then returns the chosen analytics values to the caller.
 */
class ConsumerChannelQuestionnaireActivity : SeldezoActivity(), SurveyChoiceAdapter.OnChoiceListener {
    /**
     * Null until a category is tapped; a null pick puts a null analytics value into the result.
     */
    private var categoryChoice: SurveyChoice? = null
    /**
     * Set only from the industry list, so it stays null when a non-work category ends the screen.
     */
    private var workChoice: SurveyChoice? = null

    private val categoryChoices = listOf(
        SurveyChoice("consumer_channel_questionnaire_local_community", 1, "1"),
        SurveyChoice("consumer_channel_questionnaire_work", 2, "2"),
        SurveyChoice("consumer_channel_questionnaire_friends_family", 3, "3"),
    )

    private val industryChoices = listOf(
        SurveyChoice("onboarding_teams_survey_industry_answer_1", 1, "1"),
        SurveyChoice("onboarding_teams_survey_industry_answer_2", 2, "2"),
        SurveyChoice("onboarding_teams_survey_industry_answer_3", 3, "3"),
        SurveyChoice("onboarding_teams_survey_industry_answer_4", 4, "4"),
        SurveyChoice("onboarding_teams_survey_industry_answer_5", 5, "5"),
        SurveyChoice("onboarding_teams_survey_industry_answer_6", 6, "6"),
        SurveyChoice("onboarding_teams_survey_industry_answer_7", 7, "7"),
        SurveyChoice("onboarding_teams_survey_industry_answer_8", 8, "8"),
        SurveyChoice("onboarding_teams_survey_industry_answer_9", 9, "9"),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logs the promo view on a fresh start only, not again when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            AppServices.getLogger().logEvent(
                AnalyticsEvent("zellowork_promo_view").apply { setFlags(16) }
            )
        }
        setContentView(R.layout.activity_consumer_channel_questionnaire)

        val localizer = AppState.getLanguageManager()

        // If either list is missing from the layout or is not a RecyclerViewEx, onCreate returns
        // before any adapter is attached.
        val categoryRecyclerView = findCategoryRecycler() ?: return
        val workRecyclerView = findViewById<View>(R.id.workRecyclerView) as? RecyclerViewEx ?: return

        (findViewById<View>(R.id.subtitle) as? TextView)?.text =
            localizer.lookupString("consumer_channel_questionnaire_category_subtitle")

        // Reuses an adapter already on the list; otherwise builds one over the fixed choices, with
        // this activity as the tap listener.
        val categoryAdapter = categoryRecyclerView.adapter as? SurveyChoiceAdapter ?: SurveyChoiceAdapter(categoryChoices, localizer, this)
        categoryRecyclerView.layoutManager = LinearLayoutManager(this)
        categoryRecyclerView.adapter = categoryAdapter

        val industryAdapter = workRecyclerView.adapter as? SurveyChoiceAdapter ?: SurveyChoiceAdapter(industryChoices, localizer, this)
        workRecyclerView.layoutManager = LinearLayoutManager(this)
        workRecyclerView.adapter = industryAdapter

    }

    override fun onResume() {
        super.onResume()
        AppServices.getLogger().trackScreen("ConsumerChannelQuestionnaire")
    }

    override fun initActionBar() {
        setHomeUpVisible(true)
        setHomeUpVisible(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Reports the home item as handled without navigating anywhere; every other item is
        // reported as unhandled.
        return item.itemId == android.R.id.home
    }

    override fun onChoiceSelected(adapter: SurveyChoiceAdapter, choice: SurveyChoice) {
        val categoryRecyclerView = findCategoryRecycler()
        // The adapter instance decides which list was tapped: any adapter other than the category
        // one is treated as the industry list.
        if (adapter == categoryRecyclerView?.adapter) {
            categoryChoice = choice
            // Id 2 is the work entry in categoryChoices.
            if (choice.id == 2) {
                // Work channels also ask for the industry: slide the category list out first
                val animatedView = findCategoryRecycler()
                // Moves the list left by its own width while fading it to transparent over 300 ms.
                animatedView?.animate()
                    ?.translationX(-(animatedView.width.toFloat()))
                    ?.alpha(0.0f)
                    ?.setDuration(300)
                    ?.setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            (findViewById<View>(R.id.subtitle) as? TextView)?.text =
                                AppState.getLanguageManager().lookupString("onboarding_teams_survey_industry_question")

                            // The visibility swap waits until the slide ends, so the industry list
                            // stays hidden until the category list is fully off screen.
                            findCategoryRecycler()?.isVisible = false
                            (findViewById<View>(R.id.workRecyclerView) as? RecyclerViewEx)?.isVisible = true
                        }
                    })
            } else {
                finishWithResult()
            }
        } else {
            workChoice = choice
            finishWithResult()
        }
    }

    /**
     * Back presses are ignored, so the screen closes through a choice rather than through back
     * navigation.
     */
    override fun onBackPressed() {
        // no-op
    }

    private fun finishWithResult() {
        // Passes the caller's channelName extra back unchanged and adds each pick's value, which
        // may be null.
        setResult(49, Intent().apply {
            val key = "channelName"
            putExtra(key, intent.getStringExtra(key))
            putExtra("extraCategoryChoiceAnalyticsValue", categoryChoice?.value)
            putExtra("extraWorkChoiceAnalyticsValue", workChoice?.value)
        })
        finish()
    }

    /**
     * Looked up again on every call instead of cached. Returns null if the view is absent or is
     * not a RecyclerViewEx.
     */
    private fun findCategoryRecycler(): RecyclerViewEx? {
        return findViewById<View>(R.id.categoryRecyclerView) as? RecyclerViewEx
    }
}
