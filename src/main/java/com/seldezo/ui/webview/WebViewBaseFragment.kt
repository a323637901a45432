package com.seldezo.ui.webview

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder

/**
 * Hilt base of the web view fragments: holds the fragment component that their subclasses inject
 * from.
 */
abstract class WebViewBaseFragment : Fragment(), GeneratedComponentManagerHolder {
    private val componentManager: FragmentComponentManager by lazy { FragmentComponentManager(this) }

    override fun componentManager(): FragmentComponentManager = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    /** The page's view model comes from the component's view model factories. */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getFragmentFactory(this, super.defaultViewModelProviderFactory)

    /** Injects the fields of the concrete fragment once; its Hilt base overrides it. */
    protected open fun injectIfNeeded() {
    }
}
