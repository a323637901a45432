/*
 * Offers the new ad-hoc conversation action, enabled only while a client exists, is active and has
 * contact sync on. The enabled state lives in a BehaviorSubject seeded at construction. It is
 * recomputed whenever the ad-hoc config entry changes or an application event with one of the
 * listed codes arrives. attach opens the creation screen, and stop detaches both sources.
 */
package com.seldezo.ui

import android.app.Activity
import android.content.Intent
import app.core2.AppState
import app.dialogs.ActivityAlert
import scope.ApplicationScope
import events.Event
import io.reactivex.rxjava3.kotlin.addTo
import app.settings2.Action
import app.settings2.SettingEntry
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject

class AdhocCreateAction : ActivityAlert {

    override val alertId: String
        get() = AppState.getLanguageManager().getString("button_new_adhoc")

    private val disposables = CompositeDisposable()
    private var statusSource: SettingEntry<Boolean>? = null
    private var statusListener: Action? = null
    /**
     * Field initializers run before the init block, so this subject already exists when the
     * listeners registered there fire.
     */
    private val enabledSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(canCreateAdhoc())

    private fun canCreateAdhoc(): Boolean {
        val client = AppState.getClient() ?: return false
        return client.isActive && client.isContactSyncEnabled

    }

    /**
     * Does nothing without a SeldezoActivity or a client; an inactive client gets a toast instead of
     * the screen.
     */
    override fun attach(activity: Activity) {
        val client = AppState.getClient()
        val base = activity as? SeldezoActivity ?: return
        if (client == null) return
        if (!client.isActive) {
            base.showToastText(AppState.getLanguageManager().getString("error_not_signed_in"))
            return
        }
        base.startActivityForResult(Intent(activity, AdhocCreateNewActivity::class.java), 17);
    }

    /**
     * Removes the config listener and disposes the event subscription; because both references are
     * nulled, a second stop only disposes again.
     */
    override fun stop() {
        statusListener?.let { statusSource?.removeListener(it) }
        statusSource = null
        statusListener = null
        disposables.dispose()
    }

    init {
        statusSource = AppState.getConfig().adHocConversationsEntry()
        val statusListener = object : Action {
            override fun run() {
                // Writes into enabledSubject through visibilitySubject, so isEnabled and any
                // visibility observer see the same value.
                visibilitySubject.onNext(canCreateAdhoc())
            }
        }
        if (statusSource != null) {
            statusSource?.addListener(statusListener)
        }
        this.statusListener = statusListener
        // An event with any of these codes recomputes the state; the subscription stays in
        // disposables until stop.
        ApplicationScope.subscribeCodes(setOf(0, 1, 2, 21, 22, 23, 72, 7, 124)) { _: Event ->
            visibilitySubject.onNext(canCreateAdhoc())
        }.addTo(disposables)
    }

    override val isPending: Boolean
        get() = false

    override val isShowing: Boolean
        get() = false

    /**
     * The subject was created with a default, so it always holds a value to read.
     */
    override val isEnabled: Boolean
        get() = enabledSubject.value as Boolean

    override val visibilitySubject: Subject<Boolean>
        get() = enabledSubject
}
