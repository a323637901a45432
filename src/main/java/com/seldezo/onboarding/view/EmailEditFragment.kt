package com.seldezo.onboarding.view

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.seldezo.onboarding.viewmodel.EmailConfirmationViewModel
import com.seldezo.onboarding.viewmodel.EmailEditViewModel

/**
 * Dialog of the team onboarding that changes the e-mail address the confirmation code goes to
 * (argument "email"); it closes once the address was changed.
 */
class EmailEditFragment : HiltEmailEditBaseFragment() {
    private val viewModel: EmailEditViewModel by lazy {
        ViewModelProvider(this)[EmailEditViewModel::class.java]
    }
    private var inputLayout: TextInputLayout? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val strings = viewModel.strings
        viewModel.confirmationViewModel = ViewModelProvider(requireActivity())[EmailConfirmationViewModel::class.java]
        val layout = TextInputLayout(context)
        val edit = TextInputEditText(layout.context)
        layout.addView(edit)
        layout.hint = strings.getString("signup_email_label")
        inputLayout = layout
        if (viewModel.email.value == null) {
            viewModel.email.value = EmailEditFragmentArgs.fromBundle(requireArguments()).email
        }
        edit.setText(viewModel.email.value)
        edit.doAfterTextChanged { viewModel.email.value = it?.toString() }
        viewModel.emailError.observe(this, app.dispatch.ViewBindingObserver(this, 1))
        viewModel.result.observe(this, app.dispatch.DelegatingObserver(this, 1))
        return AlertDialog.Builder(context)
            .setTitle(strings.getString("onboarding_email_edit_title"))
            .setView(layout)
            .setPositiveButton(strings.getString("button_ok"), null)
            .setNegativeButton(strings.getString("button_cancel"), DialogClickListener(this, 0))
            .create().also { dialog ->
                // The positive button submits without closing; the result closes the dialog.
                dialog.setOnShowListener {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(MultiActionClickListener(this, 0))
                }
            }
    }

    companion object {
        @JvmStatic
        fun onButtonClicked(fragment: EmailEditFragment) {
            fragment.viewModel.submit()
        }

        @JvmStatic
        fun onDialogButtonClicked(fragment: EmailEditFragment) {
            fragment.viewModel.submit()
        }

        /** Shows the validation error; an empty one clears it. */
        @JvmStatic
        fun onEmailError(fragment: EmailEditFragment, error: String?) {
            fragment.inputLayout?.error = error?.takeUnless { it.isEmpty() }
        }

        /** The address can be edited unless the change is on its way. */
        @JvmStatic
        fun onEmailStateChanged(edit: EditText, fragment: EmailEditFragment, busy: Boolean) {
            edit.isEnabled = !busy
        }
    }
}
