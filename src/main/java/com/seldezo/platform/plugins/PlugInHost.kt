/*
 * Contract for a plug-in host: it exposes the shared environment, drives registered plug-ins
 * through their lifecycle, launches plug-in activities and routes menu creation and selection.
 */
package com.seldezo.platform.plugins

import android.view.Menu
import android.view.MenuItem
import app.dialogs.Plugin
import com.seldezo.plugins.PlugInActivityRequest
import com.seldezo.plugins.PlugInEnvironment

interface PlugInHost {
    val environment: PlugInEnvironment

    fun initialize(onComplete: () -> Unit)
    fun stop()
    fun pause()
    fun resume()
    fun startPlugInActivity(activityRequest: PlugInActivityRequest)

    fun createMenu(menu: Menu)
    fun onMenuItemSelected(item: MenuItem): Boolean

    fun addPlugin(plugin: Plugin)
}
