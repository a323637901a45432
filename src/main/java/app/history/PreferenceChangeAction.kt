/*
 * Ignores the new index it receives and recomputes the view model's limit text.
 */
package app.history

class PreferenceChangeAction(private val viewModel: HistoryOptionsViewModel) : kotlin.Function1<Int?, kotlin.Unit> {
    override fun invoke(index: Int?) {
        viewModel.updateLimitText()
    }
}
