package com.seldezo.ui.viewmodel

import androidx.annotation.CallSuper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

/**
 * Base view model class bound to a [ViewModelEnvironment], which is released once the model is cleared.
 */
open class BaseViewModel<TEnvironment : ViewModelEnvironment>(
    protected val environment: TEnvironment
) : ViewModel() {

    private val lifecycleOwner = ViewModelLifecycleOwner()

    /**
     * The owner that observers added by subclasses are tied to; destroyed in onCleared.
     */
    protected fun getLifecycleOwner(): ViewModelLifecycleOwner = lifecycleOwner

    init {
        // Registered once per view model. DefaultViewModelEnvironment keeps only the first
        // listener, so each view model needs its own environment.
        environment.addListener(object : EnvironmentListener {
            override fun onResumed() {
                onEnvironmentResumed()
            }

            override fun onPaused() {
                onEnvironmentPaused()
            }
        })
    }

    /**
     * Called by the environment after returning from a paused state.
     */
    @CallSuper
    protected open fun onEnvironmentResumed() {}

    /**
     * Called by the environment after transitioning to a paused state.
     */
    @CallSuper
    protected open fun onEnvironmentPaused() {}

    @CallSuper
    override fun onCleared() {
        // The environment is released first. Destroying the owner then detaches every observer
        // added through observeLiveData.
        environment.release()
        lifecycleOwner.destroy()
    }

    /**
     * [LiveData] setter which ignores repeated identical values. This avoids some unnecessary
     * calls on the subscribers' [Observer.onChanged] each time you call [LiveData.setValue]
     * with the same exact value that was passed the previous time.
     *
     * @param value the mutable data to set
     * @param newValue the value to set for data
     */
    protected fun <TLiveData> setIfChanged(value: MutableLiveData<TLiveData>, newValue: TLiveData) {
       // Compares with equals, so an equal but distinct object is not set. Setting null over null
       // is also skipped.
       if (value.value != newValue) {
           value.value = newValue
       }
    }

    /**
     * Adds an observer to the given live data using the given callback.
     *
     * @param liveData the data to observe
     * @param callback the callback to process the data updates
     */
    protected fun <TData> observeLiveData(liveData: LiveData<TData?>, callback: (TData?) -> Unit) {
        // No manual removal is needed, because the owner stays resumed until onCleared destroys
        // it.
        liveData.observe(lifecycleOwner, Observer { callback(it) })
    }

    fun lookupString(key: String): String {
        val localization = environment.localization
        // Returns an empty string when the environment has no localization.
        return localization?.lookupString(key) ?: ""
    }

    protected val viewModelLifecycleOwner
        get() = lifecycleOwner
}
