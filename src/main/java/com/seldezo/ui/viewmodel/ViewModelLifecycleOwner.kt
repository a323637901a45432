package com.seldezo.ui.viewmodel

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * The [LifecycleOwner] object for tracking [LiveData]-related stuff.
 *
 * The [LiveData] only works within the active/resumed lifecycle state of the owner. To work around this
 * restriction this lifecycle owner stays resumed until it is destroyed.
 */
class ViewModelLifecycleOwner : LifecycleOwner {

    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle
        get() = registry

    init {
        // Moving straight to RESUMED makes observers added through this owner active at once, and
        // they stay active until destroy().
        registry.currentState = Lifecycle.State.RESUMED
    }

    /**
     * Call to destroy this lifecycle owner once the view model it's attached to is cleared.
     */
    fun destroy() {
        // Reaching DESTROYED makes LiveData remove every observer registered with this owner, so
        // no callbacks arrive afterwards.
        registry.currentState = Lifecycle.State.DESTROYED
    }
}
