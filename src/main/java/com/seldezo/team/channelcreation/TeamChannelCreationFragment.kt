package com.seldezo.team.channelcreation

import androidx.lifecycle.ViewModelProvider
import com.seldezo.ui.webview.WebViewViewModel

/**
 * Shows the team channel creation web page.
 */
class TeamChannelCreationFragment : TeamChannelCreationFragmentBase() {
    override val viewModel: WebViewViewModel by lazy {
        ViewModelProvider(this)[TeamChannelCreationViewModel::class.java]
    }
}
