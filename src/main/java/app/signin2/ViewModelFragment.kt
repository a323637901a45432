/*
 * Abstract base fragment, typed by a BaseViewModel, that receives an injected Presenter.
 */
package app.signin2

import androidx.fragment.app.Fragment
import app.presenter.Presenter
import app.viewmodel.BaseViewModel
import javax.inject.Inject

abstract class ViewModelFragment<ViewModel: BaseViewModel>: Fragment() {

    @Inject
    protected lateinit var presenter: Presenter
}
