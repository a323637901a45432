/*
 * Maps a connecting flag to a localized button label: the connecting-status string when true,
 * otherwise the start-button string.
 */
package com.seldezo.ui.shareddevicesplugin

import androidx.arch.core.util.Function
import com.seldezo.plugins.PlugInEnvironment

internal class ConnectButtonLabel(private val environment: PlugInEnvironment) : Function<Boolean, String?> {

    override fun apply(input: Boolean): String? {
        return if (input) environment.strings.lookupString("status_channel_connecting")
        else environment.strings.lookupString("button_start")
    }
}
