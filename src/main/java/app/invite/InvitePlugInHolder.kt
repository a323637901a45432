/*
 * Singleton through which InvitePlugIn.initialize registers the running plugin.
 */
package app.invite

import app.dialogs.PluginHolder

object InvitePlugInHolder : PluginHolder<InvitePlugIn>()
