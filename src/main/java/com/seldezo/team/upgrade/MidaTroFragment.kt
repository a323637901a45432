package com.seldezo.team.upgrade

import androidx.lifecycle.ViewModelProvider
import com.seldezo.ui.webview.WebViewViewModel

/**
 * Shows the team upgrade web page.
 */
class MidaTroFragment : MidaTroFragmentBase() {
    override val viewModel: WebViewViewModel by lazy {
        ViewModelProvider(this)[MidaTroViewModel::class.java]
    }
}
