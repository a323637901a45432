/*
 * Creates view models for a ViewModelProvider, and each one gets the same CallContext.
 * DispatchCallViewModel and ActiveCallViewModel are matched by exact class, and any other
 * requested class gets a CallViewModel.
 */
package app.dispatch

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.calls.CallContext

class ViewModelFactory(private val environment: CallContext) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass == DispatchCallViewModel::class.java) {
            // The comparison uses class equality, so subclasses fall through to CallViewModel.
            return DispatchCallViewModel(this.environment) as T
        } else if (modelClass == ActiveCallViewModel::class.java) {
            return ActiveCallViewModel(this.environment) as T
        }
        return CallViewModel(this.environment) as T
    }
}
