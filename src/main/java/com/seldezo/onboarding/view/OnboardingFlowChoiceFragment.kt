package com.seldezo.onboarding.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.ibnux.banten.R
import com.seldezo.onboarding.viewmodel.OnboardingFlowChoiceViewModel

/**
 * First onboarding screen: create a team, or go on with contacts or an import.
 */
class OnboardingFlowChoiceFragment : HiltOnboardingFlowBaseFragment<OnboardingFlowChoiceViewModel>() {
    val viewModel: OnboardingFlowChoiceViewModel by lazy {
        ViewModelProvider(this)[OnboardingFlowChoiceViewModel::class.java]
    }
    private var text: TextView? = null

    override fun getModel(): OnboardingFlowChoiceViewModel = viewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_onboarding_flow_choice, container, false)
        val strings = viewModel.strings
        text = view.findViewById(R.id.flow_choice_text)
        updateText(this, strings.getString("onboarding_flow_choice_text"))
        view.findViewById<Button>(R.id.flow_choice_team).apply {
            text = strings.getString("onboarding_flow_choice_team")
            setOnClickListener(ActionClickListener(this@OnboardingFlowChoiceFragment, 0))
        }
        view.findViewById<Button>(R.id.flow_choice_contacts).apply {
            text = strings.getString("onboarding_flow_choice_contacts")
            setOnClickListener(OnboardingActionClickListener(this@OnboardingFlowChoiceFragment, 0))
        }
        view.findViewById<Button>(R.id.flow_choice_import).apply {
            text = strings.getString("onboarding_flow_choice_import")
            setOnClickListener(ImportUsersClickListener(this@OnboardingFlowChoiceFragment, 0))
        }
        viewModel.navigator.fragment = this
        return view
    }

    companion object {
        @JvmStatic
        fun updateText(fragment: OnboardingFlowChoiceFragment, value: String?) {
            fragment.text?.text = value
        }
    }
}
