/*
 * Returns a label from the view model's environment strings: the connecting status text when input
 * is true, otherwise the continue button text.
 */
package app.filter

import androidx.arch.core.util.Function
import com.seldezo.core.twofa.TwoFactorViewModel

class ConnectingLabelFunction(
    val viewModel: TwoFactorViewModel
) : Function<Boolean, String> {
    override fun apply(input: Boolean): String {
        return when {
            input -> viewModel.environment.strings.getString("status_channel_connecting")
            else -> viewModel.environment.strings.getString("button_continue")
        }
    }
}
