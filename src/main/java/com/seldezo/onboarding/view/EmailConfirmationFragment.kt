package com.seldezo.onboarding.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputLayout
import com.ibnux.banten.R
import com.seldezo.onboarding.viewmodel.EmailConfirmationViewModel
import com.seldezo.ui.ProgressButton

/**
 * Team onboarding: the code sent to the creator's e-mail address is entered here, with buttons to
 * send it again, to open the mail app and to change the address. The view model is the activity's, which the e-mail edit
 * dialog shares.
 */
class EmailConfirmationFragment : OnboardingFragment<EmailConfirmationViewModel>() {
    val viewModel: EmailConfirmationViewModel by lazy {
        ViewModelProvider(requireActivity())[EmailConfirmationViewModel::class.java]
    }

    override fun getModel(): EmailConfirmationViewModel = viewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_email_confirmation, container, false)
        val email = EmailConfirmationFragmentArgs.fromBundle(requireArguments()).email
        val strings = viewModel.strings
        view.findViewById<TextView>(R.id.email_confirmation_text).text =
            strings.getString("onboarding_email_confirmation_text").replace("%email%", email)
        val codeLayout = view.findViewById<TextInputLayout>(R.id.email_confirmation_code_layout)
        codeLayout.hint = strings.getString("onboarding_email_confirmation_code")
        codeLayout.editText?.doAfterTextChanged { viewModel.code.value = it?.toString() }
        viewModel.code.observe(viewLifecycleOwner, TextInputTextObserver(codeLayout))
        viewModel.codeError.observe(viewLifecycleOwner, ErrorMessageObserver(codeLayout, 0))
        val confirm = view.findViewById<ProgressButton>(R.id.email_confirmation_confirm)
        confirm.text = strings.getString("onboarding_email_confirmation_confirm")
        confirm.setOnClickListener(ConfirmationCropClickListener(this, 0))
        viewModel.loading.observe(viewLifecycleOwner, ButtonStateObserver(confirm, 0))
        val resend = view.findViewById<Button>(R.id.email_confirmation_resend)
        resend.text = strings.getString("onboarding_email_confirmation_resend")
        resend.setOnClickListener(EmailConfirmationClickListener(this, 0))
        val openMail = view.findViewById<Button>(R.id.email_confirmation_open_mail)
        openMail.text = strings.getString("onboarding_email_confirmation_open_mail")
        openMail.setOnClickListener(SignupClickListener(this, 0))
        // The router's e-mail edit dialog changes the address the code goes to.
        val change = view.findViewById<Button>(R.id.email_confirmation_change)
        change.text = strings.getString("onboarding_email_edit_title")
        change.setOnClickListener { viewModel.navigator.showSignupEmail(email) }
        // The wrapper keeps the address the code went to.
        ModelObserver(this, 0).onChanged(email)
        viewModel.navigator.fragment = this
        return view
    }
}
