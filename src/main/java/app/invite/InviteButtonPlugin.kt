package app.invite

import android.app.Activity
import app.dialogs.ActivityAlert
import app.settings2.Action
import app.settings2.SettingEntry
import com.seldezo.plugins.PlugInEnvironment
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * Plugin-based implementation of the 'Add users' button that opens the invite coworkers screen
 */
class InviteButtonPlugin(
    private val environment: PlugInEnvironment,
    private val onAddUsers: () -> Unit
) : ActivityAlert {

    /**
     * Returns a localized label, using the team key inside a team.
     */
    override val alertId: String
        get() {
            return environment.strings.getString(
                if (environment.getAccountType().isTeam()) {
                    "invite_coworkers_button_team"
                } else {
                    "invite_coworkers_button"
                }
            )
        }

    override val isEnabled: Boolean
        get() {
            return enabledSubject.value as Boolean // assumes the subject always holds a value
        }

    /**
     * Always true, regardless of state.
     */
    override val isPending: Boolean
        get() = true

    override val isShowing: Boolean = false

    override val visibilitySubject: Subject<Boolean>
        get() = enabledSubject

    /**
     * The activity is not used. The method only logs and runs onAddUsers.
     */
    override fun attach(activity: Activity) {
        environment.logger.info("(INVITE) Add users button pressed - show invite coworkers")
        onAddUsers()
    }

    /**
     * The setting listener is removed before the references are cleared. A second call finds both
     * null and skips the removal.
     */
    override fun stop() {
        listener?.let { listener ->
            canInviteFlag?.let { setting ->
                setting.removeListener(listener)
            }
        }

        listener = null
        canInviteFlag = null

        // After this, event changes no longer update the subject.
        disposables.dispose()
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order. These fields sit
     * above init so they exist when init uses them.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    private var listener: Action? = null
    private var canInviteFlag: SettingEntry<Boolean>? = null

    private val enabledSubject: BehaviorSubject<Boolean>

    init {
        //Listen for changes to "AllowInviteCoworkers" feature set flag
        //and refresh button's enabled/visible status

        val s = environment.settings.allowInviteCoworkersEntry()

        val l = Action { visibilitySubject.onNext(canInvite()) }
        s.addListener(l)

        listener = l
        canInviteFlag = s

        //Refresh on the events that affect the button's status
        environment.events.subscribeCodes(
            setOf(0, 1, 2, 21, 22, 23, 72, 7)
        ) { visibilitySubject.onNext(canInvite()) }
            .addTo(disposables)

        // Assigned after canInviteFlag is set, because canInvite reads that flag for team and
        // business accounts.
        enabledSubject = BehaviorSubject.createDefault(canInvite())
    }

    /**
     * Checked in order: ready, then connected, then role. Any earlier failure returns false.
     */
    private fun canInvite(): Boolean {
        if (!environment.isClientReady()) {
            //Can't query settings yet
            return false
        }

        if (!environment.connection.isConnected()) {
            //No invitations while offline
            return false
        }

        // Admins ignore the flag. For team or business accounts, a missing flag counts as false.
        return if (environment.isAdmin()) {
            //Admins can always invite users
            true
        } else if (environment.getAccountType().isTeam() || environment.isBusiness()) {
            //If AllowInviteCoworkers feature is enabled
            canInviteFlag?.value ?: false
        } else {
            //Otherwise no invitations
            false
        }
    }
}
