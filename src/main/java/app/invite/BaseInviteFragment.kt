package app.invite

import android.content.Context
import androidx.fragment.app.Fragment
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import invite.InviteInjector

/**
 * Hilt base of ResendDialogFragment: holds the fragment component and injects the fragment's
 * fields from it on the first attach.
 */
abstract class BaseInviteFragment : Fragment(), GeneratedComponentManagerHolder {
    private val componentManager: FragmentComponentManager by lazy { FragmentComponentManager(this) }
    private var injected = false

    override fun componentManager(): FragmentComponentManager = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injected once; a reattach keeps the fields it has.
        if (!injected) {
            injected = true
            (generatedComponent() as InviteInjector).inject(this as ResendDialogFragment)
        }
    }
}
