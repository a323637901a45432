/*
 * Plugs invite flows into the host app. initialize stores the environment, registers this instance
 * with InvitePlugInHolder, subscribes to host events and hands TeamServer a pending action; each
 * of these paths ends in openInviteActivity, which starts the invite screen through the
 * environment's activity handler. Resending takes one of two routes. On a direct connection,
 * InviterImpl builds share text that goes to ShareHelper. Otherwise a throttled InviteServerApi
 * call, capped per contact, returns a payload that is serialized into a ResendDialogFragment.
 * initialize must run before any member that reads environment, and stop undoes its subscriptions
 * and the pending action.
 */
package app.invite

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import app.chat.writeText
import app.contacts.model.Contact
import app.core.ServerClock
import app.dialogs.ActivityAlert
import app.dialogs.AlertProvider
import app.dialogs.Plugin
import com.ibnux.banten.R
import app.ui.SignInState
import com.seldezo.plugininvite.InviteTeamViewModel
import com.seldezo.plugininvite.InviteViewModel
import com.seldezo.plugininvite.InviterImpl
import com.seldezo.plugininvite.TeamInvitePayload
import com.seldezo.plugininvite.SeldezoWorkInvitePayload
import com.seldezo.plugins.BackAction
import com.seldezo.plugins.PlugInActivityRequest
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.ui.ShareHelper
import com.seldezo.ui.ShareInfo
import app.ui.AppGlobals
import invite.InviteServerApi
import events.AccountChangedEvent
import team.TeamServer
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.TimeUnit

class InvitePlugIn : Plugin, AlertProvider {
    /**
     * Set only by initialize; because it is lateinit, reading it earlier throws, so activeAlert,
     * canInviteContact and resendLink all depend on initialize having run.
     */
    private lateinit var environment: PlugInEnvironment
    private val disposables = CompositeDisposable()
    /**
     * Server resends per contact name, kept for the life of this instance and checked against the
     * limit of 100 in resendLink.
     */
    private val resendCounts = HashMap<String, Int>()
    /**
     * elapsedRealtime of the last accepted server resend; at 0, a resend within the first 10
     * seconds after boot is still rejected.
     */
    private var lastResendTime: Long = 0

    override val activeAlert: ActivityAlert?
        get() {
            // Offline non-team accounts get no alert, but a team account passes this check even
            // when offline.
            if (!environment.getConnection().isOnline && !environment.getAccountType().isTeam) {
                return null
            }
            // Only a signed-in account with a verified session gets the button; a null account or
            // session compares false against true and falls through to null.
            if (environment.isSignedIn() && environment.getAccount()?.getSession()?.isVerified == true) {
                // The button opens the invite activity with the contacts analytics event and no
                // admin or skip flags.
                return InviteButtonPlugin(environment) { openInviteActivity("contacts") }
            }
            return null
        }

    override val pendingAlert: ActivityAlert?
        get() {
            return null
        }

    override val launchIntent: Intent? = null

    override val intents: Array<Intent>
        get() {
            return emptyArray()
        }

    override val recipientsFlow: Observable<Set<SignInState>>
        get() {
            // Each read builds a new subject seeded with an empty set, so a subscriber receives
            // one empty set and nothing more.
            return BehaviorSubject.create<Set<SignInState>>()
                .also { it.onNext(emptySet<SignInState>()) }
        }

    override fun initialize(environment: PlugInEnvironment, onComplete: Function0<Unit>) {
        this.environment = environment
        // Registers this instance and its environment so other code can reach the plugin through
        // InvitePlugInHolder.
        InvitePlugInHolder.attach(this, environment)
        // On an AccountChangedEvent under code 1, opens the admin first-run screen without a skip
        // option, but only for an admin whose client is ready and registered; other events under
        // that code are ignored.
        this.disposables.add(
            environment.getEvents().subscribeCode(1) { event ->
                if (event is AccountChangedEvent && environment.isAdmin() && environment.isClientReady() && environment.isRegistered()) {
                    environment.getLogger().warn("(INVITE) Admin signed in - show invite coworkers")
                    openInviteActivity(
                        "contacts",
                        adminFirstRun = true,
                        showSkip = false
                    )
                }
            }
        )
        // Every event under code 142 rewrites the invite-coworkers entry setting to match isTeam,
        // overriding any earlier value.
        this.disposables.add(
            environment.getEvents().subscribeCode(142) {
                val setting = environment.getSettings().allowInviteCoworkersEntry()
                // The setting always follows whether the account is a team account.
                setting.value = environment.getAccountType().isTeam
            }
        )
        // TeamServer keeps this callback until stop clears it; when invoked, it opens team
        // creation as an admin first run with a skip option.
        TeamServer.setPendingAction {
            openInviteActivity(
                "team_creation",
                adminFirstRun = true,
                showSkip = true
            )
        }
        // Called synchronously once setup is registered, without waiting for any event.
        onComplete()
    }

    override fun show() {
    }

    override fun hide() {
    }

    override fun stop() {
        // clear disposes the subscriptions but leaves the container usable, so a later initialize
        // can add new ones.
        this.disposables.clear()
        TeamServer.setPendingAction(null)
    }

    fun canInviteContact(contact: Contact?): Boolean {
        // Every condition must hold; a null contact returns false through short-circuiting, before
        // environment is read.
        return contact != null && !contact.isPrivate() && !contact.isLocked() && environment.getSettings().allowInviteCoworkersEntry().value && environment.getAccountType().isTeam && environment.isAdmin()
    }

    fun resendLink(contact: Contact) {
        val contactName = contact.getName()
        // Both paths below need the name, so a nameless contact is only logged.
        if (contactName == null) {
            environment.getLogger().info("(INVITE) tried to resend link to a contact with no username")
            return
        }
        // Direct connections skip the throttle and the resend cap: the invite is generated and
        // handed to the system share sheet.
        if (environment.getConnection().isDirect()) {
            val displayName =
                AppGlobals.displayNames.formatContactName(contact)
                    ?: ""
            // A missing display name is sent as an empty string.
            InviterImpl(null, environment).sendInvite(contactName, displayName) { response ->
                val currentActivity = environment.getActivityTracker().currentActivity
                // If no activity is in front when the response arrives, nothing is shared.
                if (currentActivity != null) {
                    val shareInfo = ShareInfo(response.title, response.text)
                    // Only title, text and image are shared; link and extra text are cleared.
                    shareInfo.linkUrl = null
                    shareInfo.extraText = null
                    shareInfo.imageUrl = response.imageUrl
                    ShareHelper.share(currentActivity, shareInfo, true)
                }
            }
            return
        }
        // Ignore resend requests that come less than 10 seconds apart
        val timeSinceLastResendMs = SystemClock.elapsedRealtime() - this.lastResendTime
        // Conversion to whole seconds truncates, so 9999 ms becomes 9 and is rejected while 10000
        // ms passes; a rejected request leaves lastResendTime unchanged.
        if (TimeUnit.SECONDS.convert(
                timeSinceLastResendMs,
                TimeUnit.MILLISECONDS
            ) < 10
        ) {
            return
        }
        // The timer resets before the cap check, so a request refused by the cap still blocks the
        // next one for 10 seconds.
        this.lastResendTime = SystemClock.elapsedRealtime()
        var resendCount = this.resendCounts[contactName] ?: 0
        // Because this check comes before the increment, each contact name gets at most 100
        // resends through this path.
        if (resendCount >= 100) {
            writeText(
                "(INVITE) cannot resend invitation link to ",
                contactName,
                " - max resend count has been exceeded",
                environment.getLogger()
            )
            return
        }
        resendCount++
        this.resendCounts[contactName] = resendCount
        // A new client and IO coroutine scope are built for every accepted resend.
        val inviter = InviteServerApi(
            environment.getAccountRepository(),
            environment.getSerializer(),
            CoroutineScope(Dispatchers.IO),
            environment.getLogger()
        )
        // Team accounts pass TeamInvitePayload as the payload type; all others pass
        // SeldezoWorkInvitePayload.
        val payloadClass = if (environment.getAccountType().isTeam) TeamInvitePayload::class.java else SeldezoWorkInvitePayload::class.java
        // A failed result or null payload opens the invite activity prefilled for this contact;
        // otherwise the resend confirmation is shown.
        inviter.invite(contactName, payloadClass) { payloadResult ->
            val payload = payloadResult.getOrNull() as InviteFormState?
            if (payload == null) {
                openInviteActivity("contacts", contact = contact)
            } else {
                showResendConfirmation(
                    contact,
                    if (payload is TeamInvitePayload) {
                        // Team payloads are copied with expiresAt set to the device time in
                        // seconds, so 5000123 ms becomes 5000; the other fields carry over
                        // unchanged.
                        TeamInvitePayload(
                            coworker = payload.coworker,
                            token = payload.token,
                            skipVerification = payload.skipVerification,
                            skipPasswordAutomation = payload.skipPasswordAutomation,
                            expiresAt = ServerClock.getDeviceTime() / 1000
                        )
                    } else {
                        payload
                    }
                )
            }
        }
    }

    /**
     * Serializes with the payload's runtime class; a RuntimeException is logged and becomes null,
     * and showResendConfirmation then returns without showing a dialog.
     */
    private fun store(contact: Contact, payload: InviteFormState): String? {
        return try {
            environment.getSerializer().toJson(payload, payload.javaClass)
        } catch (ignored: RuntimeException) {
            environment.getLogger().info("(INVITE) unable to show invitations resend confirmation dialog")
            null
        }
    }

    private fun showResendConfirmation(contact: Contact, payload: InviteFormState) {
        val serializedPayload = store(contact, payload) ?: return
        // The contact id and JSON travel as fragment arguments, which ResendDialogFragment reads
        // in onCreate.
        ResendDialogFragment().apply {
            arguments = Bundle().apply {
                putString("com.seldezo.plugininvite.CONTACT_ID", contact.getId())
                putString("com.seldezo.plugininvite.PAYLOAD", serializedPayload)
            }
            // The fragment is added under tag resend_dialog only when the current activity is an
            // AppCompatActivity; otherwise nothing is shown.
            environment.getActivityTracker().currentActivity?.let { activity ->
                if (activity is AppCompatActivity) {
                    activity.supportFragmentManager.beginTransaction()
                        .add(this, "resend_dialog")
                        .commit()
                }
            }
        }
    }

    private fun openInviteActivity(
        eventName: String,
        adminFirstRun: Boolean = false,
        showSkip: Boolean = false,
        contact: Contact? = null
    ) {
        // Each launch reports eventName to analytics first, whether it comes from the button, an
        // admin event, team creation or a failed resend.
        environment.getAnalytics().onLogin(eventName, false, null, null)
        val args = Bundle().apply {
            putBoolean("admin_first_run", adminFirstRun)
            putBoolean("com.seldezo.plugininvite.SHOW_SKIP", showSkip)
            // Without a contact, both the prefilled name and the resend username are stored as
            // null.
            val name = contact?.let { AppGlobals.displayNames.formatContactName(it) }
            putString("com.seldezo.plugininvite.PREPOPULATE_NAME", name)
            putString("com.seldezo.plugininvite.RESEND_USERNAME", contact?.getName())
        }
        val viewModel: Class<*>
        val layoutResId: Int
        // The team layout and view model are used only for a team account on a direct connection;
        // every other combination gets the general invite screen.
        if (environment.getAccountType().isTeam && environment.getConnection().isDirect()) {
            viewModel = InviteTeamViewModel::class.java
            layoutResId = R.layout.activity_invite_team
        } else {
            viewModel = InviteViewModel::class.java
            layoutResId = R.layout.activity_invite
        }
        environment.getActivityHandler().startPlugInActivity(
            PlugInActivityRequest(viewModel, flags = 805306368).apply {
                layout = layoutResId
                backAction = BackAction.DEFAULT
                bundle = args
            }
        )
    }
}
