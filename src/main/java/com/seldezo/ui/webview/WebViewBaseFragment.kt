package com.seldezo.ui.webview

import androidx.fragment.app.Fragment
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

    /** Injects the fields of the concrete fragment once; its Hilt base overrides it. */
    protected open fun injectIfNeeded() {
    }
}
