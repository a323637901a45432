/*
 * Runs a data migration between this app and one of two partner packages over broadcasts sent to a
 * single package. initialize stores the environment, registers the plugin with
 * UniversalApkInstance and starts a package-change receiver. It then probes for a verified
 * partner, keeps that partner's name in importPackage and sends it an EXPORT broadcast.
 * UniversalApkReceiver calls back into onBeacon and finishExport, and reads environment and
 * importPackage while importing. finishExport records the export in settings and pushes a
 * locked-out sign-in state through recipientsFlow.
 */
package com.seldezo.universalapkplugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.core.content.ContextCompat
import app.core.verifyMainApp
import app.core.verifyPttSdk
import app.di.PluginComponent
import app.dialogs.ActivityAlert
import app.dialogs.AlertProvider
import app.dialogs.Plugin
import app.ui.SignInState
import com.seldezo.plugins.PlugInEnvironment
import dagger.hilt.InstallIn
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import javax.inject.Singleton
import universalapk.UniversalApkInstance

/**
 * The show, hide, intent and alert members are fixed no-ops, so the work happens in initialize,
 * stop, onBeacon and finishExport.
 */
@Singleton
@InstallIn(PluginComponent::class)
internal class UniversalApkPlugin: Plugin, AlertProvider {
    /**
     * Unregisters the receiver made in initialize and clears the field, so a second stop call does
     * nothing instead of unregistering twice.
     */
    override fun stop() {
        packageReceiver?.let { environment.context.unregisterReceiver(it) }
        packageReceiver = null
    }
    override fun show() = Unit // Not applicable.
    override fun hide() = Unit // Not applicable.

    /**
     * Assigned in initialize, so onBeacon, finishExport and the receiver's IMPORT path all depend
     * on initialize having run first.
     */
    internal lateinit var environment: PlugInEnvironment
    /**
     * Package of the verified partner. probePartner sets it, the receiver clears it when that
     * package is uninstalled, and UniversalApkReceiver reads it to address FINISH.
     */
    internal var importPackage: String? = null
    override val intents = emptyArray<Intent>() // Not applicable.
    override val launchIntent: Intent? = null // Not applicable.
    override val pendingAlert: ActivityAlert? = null // Not applicable.
    override val activeAlert: ActivityAlert? = null // Not applicable.
    /**
     * A BehaviorSubject replays its latest set to each new subscriber of recipientsFlow. The set
     * starts empty and becomes {lockedOut} after finishExport.
     */
    private val stateSubject =
        BehaviorSubject.create<Set<SignInState>>()
    override val recipientsFlow =
        stateSubject as Observable<Set<SignInState>>
    /**
     * Content URI whose read grant is revoked when the partner is removed or finishExport runs.
     */
    private var importUri: Uri? = null
    private var packageReceiver: BroadcastReceiver? = null

    /**
     * Seeds the subject so recipientsFlow has a value before initialize runs.
     */
    init {
        stateSubject.onNext(emptySet())
    }

    override fun initialize(environment: PlugInEnvironment, onComplete: () -> Unit) {
        this.environment = environment
        stateSubject.onNext(emptySet())
        UniversalApkInstance.attach(this, environment)
        packageReceiver =
            object: BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent?) {
                    if (intent == null) return
                    val uri = intent.data
                    // For a package: URI the scheme-specific part is the package name, so
                    // package:com.pttsdk gives com.pttsdk. A broadcast with no data is ignored.
                    val packageName = uri?.encodedSchemeSpecificPart ?: return
                    when (intent.action) {
                        Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_CHANGED -> {
                            environment.logger.info("(UNIAPK) Installed $packageName")
                            // When either partner is installed or updated, its service is started
                            // by explicit class name. Any Throwable from the start is swallowed,
                            // so onReceive does not throw.
                            if ((packageName == "net.loudtalks") || (packageName == "com.pttsdk")) {
                                environment.logger.info("(UNIAPK) Import detected an update of $packageName")
                                val svc = Intent().apply {
                                    `package` = packageName
                                    setClassName(packageName, "com.seldezo.ui.Svc")
                                }
                                try { ContextCompat.startForegroundService(environment.context, svc) }
                                catch (_: Throwable) { }
                            }
                        }
                        Intent.ACTION_PACKAGE_REMOVED -> {
                            environment.logger.info("(UNIAPK) Uninstalled $packageName")
                            // Only the partner chosen by probePartner matters here. Its URI grant
                            // is revoked and both fields are cleared, so no later FINISH is
                            // addressed to a package that is gone.
                            if (packageName == importPackage) {
                                environment.logger.info("(UNIAPK) Import detected a removal of $packageName")
                                importUri?.let {
                                    try { environment.context.revokeUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                                    catch (_: Throwable) { }
                                }
                                importUri = null
                                importPackage = null
                            }
                        }
                    }
                }
            }.apply {
                // The package data scheme limits deliveries to package: URIs, which is the form
                // the parsing in onReceive expects.
                environment.context.registerReceiver(
                    this,
                    IntentFilter().apply {
                        addAction(Intent.ACTION_PACKAGE_ADDED)
                        addAction(Intent.ACTION_PACKAGE_CHANGED)
                        addAction(Intent.ACTION_PACKAGE_REMOVED)
                        addDataScheme("package")
                    })
            }
        // The probe runs after the receiver is registered, and onComplete is called last whether
        // or not a partner was found.
        probePartner()
        onComplete()
    }

    /**
     * Each check signals failure by throwing RuntimeException. The main-app check is tried before
     * the SDK check, so the first one that passes decides the partner.
     */
    private fun probePartner() {
        val partner = try {
            verifyMainApp(environment.context)
            "net.loudtalks"
        } catch (ex: RuntimeException) {
            try {
                verifyPttSdk(environment.context)
                "com.pttsdk"
            } catch (inner: RuntimeException) {
                // If both checks fail, both messages are logged and importPackage keeps its
                // previous value.
                environment.logger.error("(UNIAPK) Import init failed (${ex.message}; ${inner.message})", null)
                return
            }
        }
        environment.logger.info("(UNIAPK) Import init found a valid $partner")
        importPackage = partner
        // The EXPORT broadcast is delivered only to the chosen partner package.
        environment.context.sendBroadcast(
            Intent(UniversalApkReceiver.EXPORT).setPackage(partner)
        )
    }

    /**
     * Called for a BEACON broadcast. It reruns the probe so that a partner installed after
     * initialize can still be found and sent EXPORT.
     */
    fun onBeacon() {
        environment.logger.info("(UNIAPK) Import received a beacon")
        probePartner()
    }

    /**
     * Revokes any URI grant, then stores dataExported=true and switches recipientsFlow to
     * {lockedOut}. A repeated call only repeats the same writes.
     */
    fun finishExport() {
        importUri?.let {
            try { environment.context.revokeUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            catch (_: Throwable) { }
        }
        importUri = null
        environment.logger.info("(UNIAPK) Export is marking the app as foregone the migration")
        environment.settings.putBoolean("dataExported", true)
        stateSubject.onNext(setOf(SignInState.lockedOut))
    }
}
