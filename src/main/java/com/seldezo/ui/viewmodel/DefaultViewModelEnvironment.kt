/*
 * Gives view models plain MutableLiveData, the global log sink and the language manager. It
 * bridges application events to one EnvironmentListener through a relay registered with
 * SeldezoBaseApplication.
 */
package com.seldezo.ui.viewmodel

import app.core2.AppState
import androidx.lifecycle.MutableLiveData
import app.language.TextFormatter
import app.ui.AppGlobals
import app.ui.Logger
import com.seldezo.ui.EventListener
import com.seldezo.ui.SeldezoBaseApplication

open class DefaultViewModelEnvironment : ViewModelEnvironment {

    /**
     * The id is ignored; each call returns a new, independent instance.
     */
    override fun <T> createEmptyLiveData(id: String): MutableLiveData<T?> {
        return MutableLiveData()
    }

    override fun <T : Any> createLiveDataWithValue(id: String, initialValue: T?): MutableLiveData<T?> {
        return MutableLiveData(initialValue)
    }

    /**
     * Unregisters the relay and clears the field, so a later addListener can register again.
     */
    override fun release() {
        listener?.let {
            SeldezoBaseApplication.removeEventListener(it)
        }
        listener = null
    }

    override val preferences: Logger
        get() = AppGlobals.logSink

    override val localization: TextFormatter
        get() = AppState.getLanguageManager()

    override fun addListener(listener: EnvironmentListener) {
        // Only the first listener is kept; later calls do nothing until release.
        if (this.listener != null) return
        val relay = EnvironmentEventRelay(listener)
        SeldezoBaseApplication.addEventListener(relay)
        this.listener = relay
    }

    private var listener: EnvironmentEventRelay? = null

    /**
     * [EventListener] relay for environment changes.
     */
    internal class EnvironmentEventRelay(private val listener: EnvironmentListener) : EventListener {

        /**
         * Application reload maps to onResumed, and close2 maps to onPaused.
         */
        override fun reload() {
            listener.onResumed()
        }

        override fun close2() {
            listener.onPaused()
        }
    }
}
