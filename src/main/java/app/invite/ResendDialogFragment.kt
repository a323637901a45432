/*
 * Fragment with no visible layout that runs a resend through InviteResendViewModel, showing a wait
 * dialog and then a result dialog. InvitePlugIn adds it with a contact id and a serialized
 * payload, and onCreate passes both to the view model. onCreateView then observes sendState: true
 * shows the wait dialog, and false dismisses it and shows a success dialog whose button removes
 * the fragment.
 */
package app.invite

import android.app.Dialog
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import app.contacts.model.ContactList
import com.seldezo.plugininvite.InviteResendViewModel
import com.seldezo.ui.ProgressDialogHelper
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class ResendDialogFragment : BaseInviteFragment() {
    @Inject
    lateinit var contactList: ContactList
    @Inject
    lateinit var themeWrapper: ContextThemeWrapper
    @JvmField
    @Inject
    @app.di2.ThemeQualifier
    var themeResId: Int = 0

    private val viewModel: InviteResendViewModel by viewModels()
    private var progressDialog: ProgressDialogHelper? = null
    private var successDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the arguments, the matching contact or the payload is missing, setup is skipped and
        // the view model stays unconfigured.
        val args = arguments ?: return
        viewModel.setup(
            contact = contactList.getContactById(args.getString("com.seldezo.plugininvite.CONTACT_ID")) ?: return,
            payload = args.getString("com.seldezo.plugininvite.PAYLOAD") ?: return
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The observer is bound to the view lifecycle, so updates stop once the empty view is
        // destroyed.
        viewModel.sendState.observe(viewLifecycleOwner) { shouldShowDialog ->
            onSendStateChanged(shouldShowDialog)
        }
        // An empty View is returned because all visible UI lives in the dialogs.
        return View(requireContext())
    }

    fun onSendStateChanged(shouldShowDialog: Boolean) {
        if (shouldShowDialog) {
            getWaitDialog().show()
            return
        }
        getWaitDialog().dismiss()
        // The success dialog is built once, with the body and button text current at that moment,
        // and is reused on later false states.
        val successDialog = this.successDialog ?: AlertDialog.Builder(themeWrapper, themeResId)
            .setMessage(viewModel.bodyText.value)
            .setPositiveButton(viewModel.buttonText.value) { _, _ ->
                requireActivity().supportFragmentManager.beginTransaction().remove(this).commit()
            }
            .create().also {
                this.successDialog = it
            }
        successDialog.show()
    }

    /**
     * Reuses the helper's existing dialog if there is one; otherwise it creates or reuses the
     * helper and returns the dialog from showSimpleProgress.
     */
    private fun getWaitDialog(): Dialog = progressDialog?.getDialog() ?: run {
        val helper = progressDialog ?: ProgressDialogHelper().also {
            progressDialog = it
        }
        helper.showSimpleProgress(requireContext(), viewModel.bodyText.value)
    }
}
