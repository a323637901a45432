package com.seldezo.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import app.language.TextFormatter
import app.ui.Logger

/**
 * Environment for view models which helps establishing view model independently from the local
 * (or external) source of dependencies for the model.
 */
interface ViewModelEnvironment {

    /**
     * Creates nullable mutable live data of the given type, without assigning any initial value.
     *
     * @param id the id of the data within the environment
     * @return the created nullable mutable live data
     */
    fun <T> createEmptyLiveData(id: String): MutableLiveData<T?>

    /**
     * Creates an assumably not-null mutable live data of the given type, starting with using the
     * given value.
     *
     * @param id the id of the data within the environment
     * @param initialValue the initial value for the live data
     * @return the created nullable mutable live data
     */
    fun <T : Any> createLiveDataWithValue(id: String, initialValue: T?): MutableLiveData<T?>

    /**
     * Releases all the dependencies and any other sources as required. A view model should call this
     * whenever being destroyed or closed.
     */
    fun release()

    /**
     * Returns the logger for the view models which use this environment.
     */
    val preferences: Logger

    /**
     * Returns the current global text formatter for localized strings if available.
     */
    val localization: TextFormatter?

    /**
     * Adds the given listener for enclosing environment events, Calling this multiple times is a no-op.
     * Make sure you dereferenced them all once you're done listening for them.
     *
     * @param listener the listener to observe the events
     */
    fun addListener(listener: EnvironmentListener)
}
