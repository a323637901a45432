package com.seldezo.plugininvite

/**
 * Invoked as a no-argument callback; each call sets actionEnabled to true, which closes the screen.
 */
internal class InviteTeamFlagSetter(private val viewModel: InviteViewModel) : (() -> Unit) {
    override fun invoke() {
        viewModel.mutableActionEnabled.value = true
    }
}
