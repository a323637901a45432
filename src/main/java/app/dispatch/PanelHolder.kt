package app.dispatch

/*
A panel view that shows one dispatch view model at a time.
 */
interface PanelHolder<T : ContactActions> {

    // Binds the given view model; null unbinds the current one
    fun showViewModel(viewModel: T?)

    /**
     * ContactPanelController calls this after every bind and after unbinding.
     */
    fun release()

    // The currently bound view model, if any
    val viewModel: T?
}
