/*
 * Connects an identity client when the plugin starts and turns the credentials it holds into an
 * automatic sign-in for the app. It also writes the signed-in account's details back to that
 * client. initialize opens the connection and holds back the caller's completion callback until
 * the client reports it has started, unless the helper package is not installed. subscribe then
 * sets up the app event handlers, publishes the supported sign-in states and tries a first login.
 * stop tears this down and cancels the coroutine scope, so queued sign-ins and status callbacks
 * stop running.
 */
package app.zenvovo

import android.content.Intent
import android.content.pm.PackageManager
import app.codes.CredentialField
import app.codes.EventCode
import app.codes.ResultCode
import app.dialogs.ActivityAlert
import app.dialogs.AlertProvider
import app.dialogs.Notification2
import app.dialogs.NotificationAction
import app.dialogs.Plugin
import app.errors.IdentityClientException
import app.event.LifecycleListener
import app.identity.IdentityClient
import app.identity.IdentityClientFactory
import app.messages.TimedEvent
import app.ui.SignInState
import com.zenvovo.imda.sdk.utils.secure.SecureString
import com.seldezo.plugins.PlugInEnvironment
import app.di.PluginComponent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.plugins.RegisteredPlugin
import java.util.EnumMap

/**
 * Supports Zenvovo sign-in features.
 */
@RegisteredPlugin
@dagger.hilt.InstallIn(PluginComponent::class)
class ZenvovoPlugin : Plugin, AlertProvider {
    /**
     * Null before initialize and after stop; every command returns early while it is null.
     */
    private var client: IdentityClient? = null
    private lateinit var environment: PlugInEnvironment
    /**
     * Set by subscribe and cleared by stop; updateStoredCredentials does nothing while it is
     * false.
     */
    private var subscribed = false
    private val disposables = CompositeDisposable()
    private var scope: CoroutineScope? = null
    /**
     * Holds the initialize callback until the client's onStart runs it once and clears it.
     */
    private var pendingOnComplete: (() -> Unit)? = null
    private var warningView: Notification2? = null
    /**
     * Starts with an empty set, so anyone observing recipientsFlow before the client connects gets
     * "no states" at once instead of waiting.
     */
    private val recipientsStateFlow = BehaviorSubject.create<Set<SignInState>>().apply {
        onNext(emptySet())
    }

    /**
     * Showing, hiding, launch intents and alerts are not used here; these members return empty or
     * null values.
     */
    override fun show() {}

    override fun hide() {}

    override val launchIntent: Intent? = null

    override fun initialize(environment: PlugInEnvironment, onComplete: () -> Unit) {
        this.environment = environment
        scope = MainScope()
        val client = IdentityClientFactory.create(environment.context)
        this.client = client
        client.connect(object : LifecycleListener {
            override fun onStart() {
                environment.logger.info("(MDA) Connected")
                // The callback runs before subscribe, so initialization is reported complete as
                // soon as the connection starts.
                pendingOnComplete?.invoke()
                pendingOnComplete = null
                subscribe()
            }

            override fun onEvent(code: ResultCode?) {
                environment.logger.warn("(MDA) Connection failed")
            }

            override fun onStop() {
                environment.logger.info("(MDA) Disconnected")
            }
        })
        // If the package is missing, initialization finishes at once and pendingOnComplete stays
        // null, so a later onStart has nothing to invoke.
        if (!isMdaConnectivityServiceInstalled) {
            onComplete()
            return
        }
        pendingOnComplete = onComplete
    }

    override fun stop() {
        // Cancelling the scope drops any sign-in or status handling queued by launch, and the null
        // scope makes later launches no-ops.
        scope?.cancel()
        scope = null
        client?.unsubscribe()
        client?.disconnect()
        client = null
        subscribed = false
        disposables.clear()
    }

    override val intents: Array<Intent> get() = arrayOf()

    override val activeAlert: ActivityAlert? get() = null

    override val recipientsFlow: Observable<Set<SignInState>> get() = recipientsStateFlow

    override val pendingAlert: ActivityAlert? get() = null

    //region Callbacks

    private fun handleSignInState(status: EventCode?) {
        // The status is handled on the main-thread scope; after stop the scope is null and the
        // event is ignored.
        scope?.launch {
            when (status) {
                EventCode.userLogin -> {
                    environment.logger.info("(MDA) User signed in")
                    login()
                }

                EventCode.userLogout -> {
                    environment.logger.info("(MDA) User signed out")
                    signOutUser()
                }

                else -> {

                }
            }
        }
    }

    private fun signOutUser() {
        environment.signInManager?.signOut()
        // Clears any queued automatic sign-in so a signed-out user is not signed back in.
        environment.autoSignIn.setPendingAction(null)
    }

    private fun hideWarning() {
        // The account is written back to the client before the warning is hidden.
        updateStoredCredentials()
        warningView?.setVisible(false)
    }

    private fun handleErrorCode(errorCode: Int) {
        // Only these codes bring up the "no valid credentials" warning
        if (errorCode !in listOf(1, 2, 20, 21, 50) && errorCode !in 28..33) return
        environment.autoSignIn.setPendingAction(null)
        showWarning()
    }

    //endregion

    //region Commands

    private fun subscribe() {
        environment.logger.info("(MDA) Subscribed")
        val client = client ?: return
        // Dropping the old handlers and the client subscription first means a repeated onStart
        // does not register everything twice.
        disposables.clear()
        client.unsubscribe()
        subscribed = true
        recipientsStateFlow.onNext(
            setOf(
                SignInState.zwSignIn,
                SignInState.zwShared,
                SignInState.fastSignIn
            )
        )
        val codeSource = environment.events
        // Event 1 hides the warning, event 2 passes its code to handleErrorCode and event 12
        // rewrites the stored credentials; all three are disposed by stop.
        codeSource.subscribeCode(1) { hideWarning() }.addTo(disposables)
        codeSource.subscribeCode(2) { msg ->
            handleErrorCode((msg as? TimedEvent)?.code ?: -1)
        }.addTo(disposables)
        codeSource.subscribeCode(12) { updateStoredCredentials() }
            .addTo(disposables)
        environment.logger.info("(MDA) Attempting to sign the stored account in")
        login()
        // Status changes are only followed after the first login attempt has been made.
        client.subscribeToUserStatus { handleSignInState(it) }
    }

    private fun login() {
        val client = client ?: return
        try {
            val appFields = arrayOf(CredentialField.username, CredentialField.password)
            val source = client.getUserCredentials(appFields)
            val usernameField = source[CredentialField.username]
            // The stored user name has the form "user/network"
            val splitUsername = splitter.split(usernameField?.asString())
            val user = splitUsername.first
            val network = splitUsername.second
            val password = source[CredentialField.password]?.asString()
            // Any missing or empty part shows the warning and clears the pending action, so no
            // sign-in is attempted with partial data.
            if (user.isNullOrEmpty() || password.isNullOrEmpty() || network.isNullOrEmpty()) {
                showWarning()
                environment.logger.warn("(MDA) User credentials are missing")
                environment.autoSignIn.setPendingAction(null)
                return
            }
            environment.logger.info("(MDA) Obtained user credentials")
            // The sign-in is not run here; it is stored for the auto sign-in component to call
            // later.
            environment.autoSignIn.setPendingAction {
                scope?.launch {
                    // Checked when the action runs, so a plugin stopped in the meantime does not
                    // sign in.
                    if (this@ZenvovoPlugin.client != null) {
                        environment.signInManager
                            .signIn(network, null, user, password, null, null, true, true, false, null, null, null)
                    }
                }
            }
        } catch (e: IdentityClientException) {
            environment.logger.error("(MDA) Failed to obtain user credentials", e)
            // Only a message naming missing credentials shows the warning; other client failures
            // are logged and leave any earlier pending action in place.
            if (e.message?.contains("noUserAppCredentials") == true) {
                showWarning()
                environment.logger.warn("(MDA) User credentials are not available")
                environment.autoSignIn.setPendingAction(null)
            }
        }
    }

    private fun showWarning() {
        // One notification is created and reused, and its action is replaced on each call; tapping
        // it opens the sign-in UI.
        if (warningView == null) {
            warningView = environment.notifier.createWithSound(false)
        }
        warningView?.action = NotificationAction(
            "primary",
            "sso_no_valid_credentials_warning_text",
            "sso_no_valid_credentials_warning_info",
            true,
            true,
            true
        ) {
            environment.signInUi.show(true)
        }
        warningView?.setVisible(true)
    }

    private fun updateStoredCredentials() {
        if (!subscribed) return
        val client = client ?: return
        val account = environment.getAccount()
        // Writes only for an account that is logged in and reports isBlocked, and only if the
        // client allows the write.
        if (account != null && account.isLoggedIn() && account.isBlocked()) {
            val data = client.checkCanSetUserCredentials()
            if (data == ResultCode.success) {
                val appFields: MutableMap<CredentialField, SecureString> =
                    EnumMap(CredentialField::class.java)
                val dispatcher =
                    account.getCustomStatus()?.takeIf { it.isNotBlank() } ?: environment.networkName()
                if (dispatcher != null && dispatcher.isNotBlank()) {
                    val displayName = account.getDisplayName()
                    val username = "$displayName/${dispatcher.trim()}"
                    appFields[CredentialField.username] = SecureString(username)
                    val serverUrl = account.getServerUrl()
                    appFields[CredentialField.password] = SecureString(serverUrl)
                    // A failed write is logged and not retried.
                    try {
                        client.setUserCredentials(appFields)
                        environment.logger.info("(MDA) Updated user credentials")
                    } catch (e: IdentityClientException) {
                        environment.logger.error("(MDA) Failed to update user credentials", e)
                    }
                }
            }
        }
    }

    //endregion

    //region Private properties

    private val isMdaConnectivityServiceInstalled: Boolean
        get() =
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // which maps to false.
                environment.context.packageManager
                    .getPackageInfo("com.zenvovo.imda", 0) != null
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }

    //endregion

    //region Private classes

    private class CredentialSplitter {
        fun split(credential: String?): Pair<String?, String?> {
            // A null or blank input gives two nulls, and input without '/' keeps the whole text as
            // the first part. A leading '/' gives an empty first part, which login rejects.
            val credentials = credential ?: return Pair(null, null)
            if (credentials.isBlank()) {
                return Pair(null, null)
            }
            val index = credentials.indexOf(delimiter)
            if (index < 0) {
                return Pair(credentials, null)
            }
            val user = credentials.substring(0, index)
            val password = credentials.substring(index + 1)
            return Pair(user, password)
        }

        companion object {
            private const val delimiter = '/'
        }
    }

    //endregion

    companion object {
        /**
         * The splitter keeps no state, so one shared instance serves every plugin instance.
         */
        private val splitter = CredentialSplitter()
    }
}
