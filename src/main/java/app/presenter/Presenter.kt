package app.presenter

/**
 * Injected into ViewModelFragment, which calls no member of it.
 */
interface Presenter
