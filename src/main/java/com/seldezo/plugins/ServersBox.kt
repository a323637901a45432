package com.seldezo.plugins

import app.settings2.SettingEntry

/**
 * The shared-device shift state a plug-in screen reads: shared-device accounts on, a shift running.
 */
interface ServersBox {
    val shiftsFeatureEnabled: SettingEntry<Boolean>
    val isShiftActive: SettingEntry<Boolean>
}
