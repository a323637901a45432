/*
 * Builds the two-factor body text by replacing each %email% token with the input, or with the
 * literal "email" when input is null.
 */
package app.filter

import androidx.arch.core.util.Function
import com.seldezo.core.twofa.TwoFactorViewModel

class EmailBodyFunction(
    val viewModel: TwoFactorViewModel
) : Function<String, String> {
    override fun apply(input: String?): String {
        return viewModel.environment.strings.getString("2fa_body").replace("%email%", input ?: "email")
    }
}
