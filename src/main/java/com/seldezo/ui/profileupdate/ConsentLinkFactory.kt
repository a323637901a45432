package com.seldezo.ui.profileupdate

/**
 * Link factory for [Clickify] that turns the first link of the consent text
 * into the privacy link and the second one into the terms link.
 */
internal class ConsentLinkFactory(private val viewModel: ProfileUpdateViewModel) : Function2<Int?, String, Pair<String, String>?> {

    /**
     * Index 0 maps to the privacy URL and 1 to the terms URL. Any other index, or null, gets no
     * link.
     */
    override fun invoke(index: Int?, content: String): Pair<String, String>? {
        return when (index) {
            0 -> Pair(content, viewModel.environment.settings.getPrivacyUrl())
            1 -> Pair(content, viewModel.environment.settings.getTermsUrl())
            else -> null
        }
    }
}
