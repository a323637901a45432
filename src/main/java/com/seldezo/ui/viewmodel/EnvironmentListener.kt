package com.seldezo.ui.viewmodel

/**
 * Interface to handle environment lifecycle events.
 */
interface EnvironmentListener {

    /**
     * In DefaultViewModelEnvironment, this fires on the application's reload event.
     */
    fun onResumed()

    /**
     * In DefaultViewModelEnvironment, this fires on the application's close event.
     */
    fun onPaused()
}
