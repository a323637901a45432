/*
 * Holds the plugin whose environment supplies createRemovalUri's Context.
 */
package universalapk

import app.dialogs.PluginHolder
import com.seldezo.universalapkplugin.UniversalApkPlugin

internal object UniversalApkInstance : PluginHolder<UniversalApkPlugin>()
