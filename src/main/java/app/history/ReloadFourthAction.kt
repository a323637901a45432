package app.history

/**
 * Refreshes the view model state whenever the image count limit changes.
 */
class ReloadFourthAction(private val viewModel: HistoryOptionsViewModel) : () -> kotlin.Unit {
    override fun invoke() {
        viewModel.refreshState()
    }
}
