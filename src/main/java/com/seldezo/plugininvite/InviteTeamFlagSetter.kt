package com.seldezo.plugininvite

/**
 * Invoked as a no-argument callback; each call sets resendUsername to true.
 */
internal class InviteTeamFlagSetter(private val viewModel: InviteViewModel) : (() -> Unit) {
    override fun invoke() {
        viewModel.resendUsername.value = true
    }
}
