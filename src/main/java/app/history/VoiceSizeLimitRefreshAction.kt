/*
 * Wraps the view model's refreshState as a no-argument callback.
 */
package app.history

class VoiceSizeLimitRefreshAction(private val viewModel: HistoryOptionsViewModel) : () -> kotlin.Unit {
    override fun invoke() {
        viewModel.refreshState()
    }
}
