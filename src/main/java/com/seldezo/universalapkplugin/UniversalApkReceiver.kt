/*
 * Dispatches the four migration actions to the plugin through UniversalApkInstance.onReady, whose
 * block receives the plugin. BEACON reruns the partner probe, FINISH calls finishExport and EXPORT
 * gets an empty block. IMPORT reads a Uri extra and runs UniversalApkImport.importData under the
 * power manager, with a callback that sends FINISH back to the partner.
 */
package com.seldezo.universalapkplugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import universalapk.UniversalApkImport
import universalapk.UniversalApkInstance

class UniversalApkReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BEACON -> UniversalApkInstance.onReady { it.onBeacon() }
            EXPORT -> UniversalApkInstance.onReady {}
            FINISH -> UniversalApkInstance.onReady { it.finishExport() }
            IMPORT ->
                UniversalApkInstance.onReady { plugin ->
                    val uri = intent.getParcelableExtra<Uri>("uri") ?: return@onReady
                    // The callback ignores the Uri it is given. If importPackage is still set, it
                    // sends FINISH to that package only, and it sends nothing if the partner was
                    // uninstalled in the meantime.
                    val callback: (Uri?)->Unit = {
                        plugin.importPackage?.let { packageName ->
                            plugin.environment.logger.info("(UNIAPK) Import is notifying $packageName about completion")
                            plugin.environment.context.sendBroadcast(
                                Intent(FINISH).setPackage(packageName)
                            )
                        }
                    }
                    val env = UniversalApkInstance.environment
                    env.logger.info("(UNIAPK) Import is starting")
                    val repository = env.accountRepository
                    // The import runs as a power-manager operation labelled "uniapk import", with
                    // the completion callback passed to importData.
                    env.powerManager.runOperation(
                        { UniversalApkImport.importData(env, uri, callback, repository) },
                        "uniapk import")
                }
        }
    }

    /**
     * Action strings used on both sides: the plugin sends EXPORT and the IMPORT callback sends
     * FINISH, each addressed to one package.
     */
    companion object {
        const val BEACON = "com.seldezo.universalapkplugin.BEACON"
        const val EXPORT = "com.seldezo.universalapkplugin.EXPORT"
        const val FINISH = "com.seldezo.universalapkplugin.FINISH"
        const val IMPORT = "com.seldezo.universalapkplugin.IMPORT"
    }
}
