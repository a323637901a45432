/*
 * Builds a HistoryOptionsViewModel over a new HistoryControllerImpl for any requested class,
 * casting it unchecked to T.
 */
package app.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class HistoryViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return HistoryOptionsViewModel(HistoryControllerImpl()) as T
    }
}
