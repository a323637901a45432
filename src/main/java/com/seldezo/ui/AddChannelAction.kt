package com.seldezo.ui

import android.app.Activity
import android.content.Intent
import app.core2.AppState
import app.dialogs.ActivityAlert
import scope.ApplicationScope
import app.settings2.Action
import app.settings2.SettingEntry
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * Add channel action alert.
 */
class AddChannelAction : ActivityAlert {

    /**
     * Disposables.
     */
    private val disposables = CompositeDisposable()

    /**
     * Enabled source.
     */
    private var enabledSource: SettingEntry<Boolean>? = AppState.getConfig().restrictAddChannelsEntry()

    /**
     * Enabled source listener.
     */
    private var enabledListener: Action? = null

    /**
     * Enabled events.
     */
    private val enabledSubject: BehaviorSubject<Boolean>

    /**
     * The listener and the hub subscription both push a recomputed value into the subject. The
     * subject is created last, seeded with the availability at construction.
     */
    init {
        val source = enabledSource
        val listener = object : Action {
            override fun run() {
                visibilitySubject.onNext(computeEnabled())
            }
        }

        // Added only when the setting exists. The listener is still stored so stop() can pair its
        // removal with this add.
        source?.addListener(listener)
        this.enabledListener = listener

        // Any of these hub events recomputes availability, because sign-in state and account
        // readiness are read from AppState.getClient() rather than pushed here.
        ApplicationScope.subscribeCodes(setOf(0, 1, 2, 21, 22, 23, 72, 7)) {
            visibilitySubject.onNext(computeEnabled())
        }
            .addTo(disposables)

        enabledSubject = BehaviorSubject.createDefault(computeEnabled())
    }

    /**
     * Evaluates whether the action is currently available.
     */
    private fun computeEnabled(): Boolean {
        // With no client the action is unavailable. Otherwise it needs a signed-in client, a ready
        // account and the setting explicitly true. A null setting, as after stop(), counts as
        // false.
        val client = AppState.getClient() ?: return false
        return client.isLoggedIn && client.isSignedIn && enabledSource?.value == true
    }

    override val alertId: String
        get() = AppState.getLanguageManager().getString("button_add_channel")

    /**
     * The cast relies on the subject always holding a value, which createDefault guarantees.
     */
    override val isEnabled: Boolean
        get() = enabledSubject.value as Boolean

    override val isPending: Boolean
        get() = false

    override val visibilitySubject: Subject<Boolean>
        get() = enabledSubject

    override val isShowing: Boolean
        get() = true

    /**
     * Does nothing with no client, when not signed in, or for an activity that isn't a
     * SeldezoActivity. Only the account-not-ready case shows a toast.
     */
    override fun attach(activity: Activity) {
        val client = AppState.getClient() ?: return
        if (!client.isLoggedIn) {
            return
        }

        val activityBase = activity as? SeldezoActivity ?: return
        if (!client.isSignedIn) {
            activityBase.showToastText(AppState.getLanguageManager().getString("error_not_signed_in"))
            return
        }

        val intent = Intent(activity, AddChannelActivity::class.java)
        // Request code 13 tells this launch apart in the activity's result handling.
        activityBase.startActivityForResult(intent, 13)
    }

    /**
     * Unhooks the setting listener and ends hub subscriptions. Afterwards computeEnabled() returns
     * false because the source is null.
     */
    override fun stop() {
        val listener = enabledListener
        if (listener != null) {
            enabledSource?.removeListener(listener)
        }

        enabledSource = null
        enabledListener = null

        disposables.dispose()
    }
}
