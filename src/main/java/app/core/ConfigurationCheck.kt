package app.core

import android.content.Context
import app.ui.AppGlobals

/**
 * Whether the app is configured: it holds a server configuration of its own (the stored "servers"
 * entry that the customizations read).
 */
object ConfigurationCheck {
    @JvmStatic
    fun isConfigured(context: Context): Boolean = AppGlobals.customizations.isConfigured
}
