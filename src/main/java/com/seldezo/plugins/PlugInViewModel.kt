/*
 * A base view model for a plug-in screen keeps its display state in pairs of LiveData: subclasses
 * and helpers in the module post to the internal mutable field, and observers read the public
 * property built from that same field. So the two of each pair are one object, and any posted
 * value reaches observers at once. Nothing here posts initial values, so each stays unset until a
 * subclass posts one.
 */
package com.seldezo.plugins

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.dialogs.IconState

/**
 * Base view model for a plug-in. Subclasses and their helpers in this module post state through the internal mutable fields, and
 * observers get only the read-only LiveData views below.
 */
open class PlugInViewModel(
    environment: PlugInEnvironment,
    bundle: Bundle?
) : ViewModel() {

    /**
     * Kept as a public property so the UI and subclasses can reach the plug-in's environment after
     * construction.
     */
    val environment = environment

    internal val mutableTitle = MutableLiveData<String>()
    internal val mutableBusy = MutableLiveData<Boolean>()
    internal val mutableSubtitle = MutableLiveData<String?>()
    internal val mutableIcon = MutableLiveData<Drawable?>()
    internal val mutableItems = MutableLiveData<List<IconState>>()
    internal val mutableActionEnabled = MutableLiveData<Boolean>()
    internal val mutableOptionEnabled = MutableLiveData<Boolean>()
    internal val mutableLaunchIntent = MutableLiveData<Intent?>()
    internal val mutableCount = MutableLiveData<Int>()

    /**
     * Returns false unless a subclass overrides it to be on from the start.
     */
    open fun isEnabledByDefault(): Boolean = false

    /**
     * Each read-only property is the mutable field above under the LiveData type, so observers
     * cannot post values themselves.
     */
    val title: LiveData<String> = mutableTitle
    val busy: LiveData<Boolean> = mutableBusy
    val subtitle: LiveData<String?> = mutableSubtitle
    val icon: LiveData<Drawable?> = mutableIcon
    val items: LiveData<List<IconState>> = mutableItems
    val actionEnabled: LiveData<Boolean> = mutableActionEnabled
    val optionEnabled: LiveData<Boolean> = mutableOptionEnabled
    val launchIntent: LiveData<Intent?> = mutableLaunchIntent
    val count: LiveData<Int> = mutableCount
}
