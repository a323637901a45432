package com.seldezo.onboarding.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputLayout
import com.ibnux.banten.R
import com.seldezo.onboarding.viewmodel.TeamCreationViewModel
import com.seldezo.ui.ProgressButton

/**
 * Team onboarding: creator name, e-mail address and team name, then the team is requested.
 */
class TeamCreationFragment : OnboardingHiltFragment<TeamCreationViewModel>() {
    private val viewModel: TeamCreationViewModel by lazy {
        ViewModelProvider(this)[TeamCreationViewModel::class.java]
    }

    override fun getModel(): TeamCreationViewModel = viewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_team_creation, container, false)
        val strings = viewModel.strings
        bindField(view, R.id.team_creation_name_layout, "onboarding_team_creation_name", viewModel.creatorName, viewModel.creatorNameError)
        bindField(view, R.id.team_creation_email_layout, "signup_email_label", viewModel.email, viewModel.emailError)
        bindField(view, R.id.team_creation_team_layout, "onboarding_team_creation_team", viewModel.teamName, viewModel.teamNameError)
        viewModel.teamName.observe(viewLifecycleOwner, TeamCreationNameObserver(this))
        val submit = view.findViewById<ProgressButton>(R.id.team_creation_submit)
        submit.text = strings.getString("onboarding_team_creation_submit")
        submit.setOnClickListener(ViewClickListener(this, 0))
        viewModel.loading.observe(viewLifecycleOwner, ButtonStateObserver(submit, 0))
        viewModel.navigator.fragment = this
        return view
    }

    private fun bindField(view: View, id: Int, hintKey: String, value: MutableLiveData<String>, error: MutableLiveData<String>) {
        val layout = view.findViewById<TextInputLayout>(id)
        layout.hint = viewModel.strings.getString(hintKey)
        layout.editText?.doAfterTextChanged { value.value = it?.toString() }
        value.observe(viewLifecycleOwner, TextInputTextObserver(layout))
        error.observe(viewLifecycleOwner, ErrorMessageObserver(layout, 0))
    }
}
