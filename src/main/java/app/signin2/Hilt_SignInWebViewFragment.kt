package app.signin2

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.seldezo.ui.signin.viewmodel.SignInViewModelWebex
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder

/**
 * Hilt base of SignInWebViewFragment: its fragment component injects it once, on attach, and
 * builds its view model.
 */
abstract class Hilt_SignInWebViewFragment : ViewModelFragment<SignInViewModelWebex>(), GeneratedComponentManagerHolder {
    private val componentManager: FragmentComponentManager by lazy { FragmentComponentManager(this) }
    private var injected = false

    override fun componentManager(): FragmentComponentManager = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (!injected) {
            injected = true
            (generatedComponent() as SignInInjector).inject(this as SignInWebViewFragment)
        }
    }

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getFragmentFactory(this, super.defaultViewModelProviderFactory)
}
