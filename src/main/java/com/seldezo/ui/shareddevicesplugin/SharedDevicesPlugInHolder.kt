/*
 * Singleton holder to which SharedDevicesPlugIn.initialize attaches the running instance and its
 * environment.
 */
package com.seldezo.ui.shareddevicesplugin

import app.dialogs.PluginHolder

object SharedDevicesPlugInHolder : PluginHolder<SharedDevicesPlugIn>() {
}
