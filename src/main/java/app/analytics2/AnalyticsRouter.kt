/*
 * Fans analytics calls out to a list of property sinks and event listeners, building each named
 * event from its callback's arguments and then routing it through logEvent. Accumulated masked
 * properties live in one insertion-ordered map, which also serves as the lock around sink calls,
 * so this router never runs two sink calls at once. A pause state, read fresh from ConfigAccess on
 * each call, drops results, property updates and events. The Factory builds the router with one
 * Firebase sink and three Amplitude providers, switching them between reporting and logging
 * through a debug option.
 */
package app.analytics2

import accounts.Account2
import analytics.ResultListener
import android.content.Context
import androidx.annotation.WorkerThread
import app.analytics.core.AdminPropertyTagger
import app.analytics.core.AnalyticsEvent
import app.analytics.core.AnalyticsSink
import app.analytics.core.DefaultAnalyticsEvent
import app.analytics.core.EventListener
import app.analytics.core.MaskedValue
import app.analytics.core.NetworkPropertyListener
import app.analytics.core.ProductType
import app.analytics.core.PropertySink
import app.core2.AppState
import app.core2.FeatureFlags
import app.zentevan.ZentevanHolder
import app.zentevan.FallbackValue
import app.di2.InstanceProvider
import app.settings2.ConfigAccess
import app.signin.SignInMethod
import app.ui.AccountSettings
import app.ui.AccountRepositoryImpl
import app.ui.AppGlobals
import app.ui.Logger
import k6.SignInFlowListener
import kotlin.jvm.JvmStatic
import team.AccountPlanResolver
import team.AccountPlanSource

/**
 * AnalyticsRouter is the primary implementation of the [AnalyticsSink] interface,
 * serving as a centralized router for analytics events to multiple providers.
 *
 * @param sinks List of property sinks to handle analytics properties.
 * @param observers List of observers to track analytics events.
 * @param state Provides the pause state to determine if analytics should be paused.
 */
class AnalyticsRouter(
    private val sinks: List<PropertySink>,
    private val observers: List<EventListener>,
    private val state: ConfigAccess
) : AnalyticsSink {

    /**
     * Accumulates every masked property received so far; a key sent again overwrites its earlier
     * value but keeps its first position.
     */
    private val props = LinkedHashMap<String, Any?>()

    /**
     * Set by identify to true only when the account's custom status is non-null and non-empty;
     * logEvent drops events carrying flag 1 while this is false.
     */
    private var userHasName = false

    override fun onResult(maskedProperties: Map<String, Any?>) {
        if (isPaused) return

        // Each ResultListener sink is handed the whole accumulated map rather than just the new
        // entries, so it can re-evaluate its state against all properties; runCatching stops one
        // failing sink from blocking the others.
        synchronized(props) {
            props.putAll(maskedProperties)
            sinks.forEach { provider ->
                runCatching {
                    if (provider is ResultListener) {
                        provider.onResult(props)
                    }
                }
            }
        }
    }

    /**
     * The value is only forwarded to the sinks and is not stored in props, so getProperty will not
     * return it.
     */
    override fun setProperty(name: String, value: String?) {
        if (isPaused) return

        synchronized(props) {
            sinks.forEach { provider ->
                runCatching {
                    provider.setProperty(name, value)
                }
            }
        }
    }

    override fun onLogin(source: String, connected: Boolean, network: String?, workId: String?) {
        // Falls back to false when there is no login response yet.
        val config = AppState.getLoginResponse()?.isTeamPlan() ?: false
        val plan = AccountPlanResolver(InstanceProvider(config), AccountRepositoryImpl()).planFor(
            AppState.getClient()?.currentUser
        )
        // The result is "addressbook_share" only when a plan was resolved and the manual-invite
        // feature flag is on; every other case gives "server_invitation".
        val inviteType = plan?.let {
            if (FeatureFlags.getInstance().isManualInviteCoworkersEnabled) "addressbook_share"
            else "server_invitation"
        } ?: "server_invitation"

        val event = DefaultAnalyticsEvent("invite_coworkers_view").apply {
            addFlags(2)
            addFlags(64)
            addProperty("source", source)
            addProperty("version", inviteType)
            network?.let { addProperty("network", it) }
            // An explicit workId wins over the resolved plan: with workId null and a plan whose
            // code is "x", the team property becomes "x"; with both absent, no team is sent.
            if (workId != null) {
                addProperty("team", workId)
            } else if (plan != null) {
                addProperty("team", plan.code)
            }
            if (connected) {
                addProperty("admin", "1")
            }
        }

        logEvent(event)
    }

    override fun onLogout() {
        val event = DefaultAnalyticsEvent("invite_coworkers_enter_name_view").apply {
            addFlags(2)
        }
        logEvent(event)
    }

    override fun getProperty(key: String): String? {
        synchronized(props){
            // Returns null both for a missing key and for a value that is not a String.
            return props[key] as? String
        }
    }

    override fun onTimeSpent(disconnectedMillis: Long, connectedMillis: Long) {
        val event = DefaultAnalyticsEvent("app_reconnected").apply {
            addProperty("connected_time", connectedMillis)
            addProperty("disconnected_time", disconnectedMillis)
        }
        logEvent(event)
    }

    override fun onAccountUpdate(phone: String?, email: String?, isDeep: Boolean) {
        val event = DefaultAnalyticsEvent("invite_coworkers_generated").apply {
            // Precedence is phone, then email, then share sheet: with phone null and email set,
            // type is "email"; with both null it is "share_sheet".
            val messenger = phone?.let { "phone" } ?: ((email?.let { "email" })) ?: "share_sheet"
            val method = if (isDeep) "deep_link" else "signon_link"
            addProperty("method", method)
            addProperty("type", messenger)
            addFlags(64)
            addFlags(2)
        }
        logEvent(event)
    }

    override fun getMaskedProperties(
        maskedProperties: Map<String, Any?>,
        maskingFlags: Int
    ): Map<String, String> {
        return PropertySink.SinkUtils.maskProperties(maskedProperties, maskingFlags)
    }

    override fun identify(account: Account2, customization: AccountSettings) {
        userHasName = account.getCustomStatus()?.isNotEmpty() == true
        synchronized(props) {
            sinks.forEach { sink ->
                sink.identify(account, customization)
            }
        }
    }

    override fun onAvatarChange(outcome: String?, canceled: Boolean) {
        val event = DefaultAnalyticsEvent("invite_coworkers_selected").apply {
            outcome?.let { addProperty("method", it) }
            addProperty("resend", if (canceled) 1 else 0)
            addFlags(64)
            addFlags(2)
        }
        logEvent(event)
    }

    override fun onInvite(
        value: String?,
        inviteType: String,
        forTrial: Boolean,
        accountType: AccountPlanSource.AccountPlan?
    ) {
        val event = DefaultAnalyticsEvent("signon_link_sent").apply {
            addFlags(64)
            // A null value reports "phone", any non-null value reports "email".
            addProperty("type", value?.let { "email" } ?: "phone")
            addProperty("source", inviteType)
            // Wrapped in MaskedValue so sinks can mask it according to their flags; forTrial true
            // gives "1", false gives "0".
            MaskedValue((if (forTrial) 1 else 0).toString()).apply {
                addProperty("trial_network", this)
            }

            accountType?.let { addProperty("team", it.code) }
        }

        logEvent(event)
    }

    override fun onRefresh() {
        val event = DefaultAnalyticsEvent("invite_coworkers_addressbook_view").apply {
            addFlags(2)
            addFlags(64)
        }

        logEvent(event)
    }

    override fun onSignInMethod(signInMethod: SignInMethod) {
        // Only link-based sign-ins produce an event; every other method is ignored.
        if(signInMethod != SignInMethod.DEEP_LINK && signInMethod != SignInMethod.LINK) return

        val event = DefaultAnalyticsEvent("link_accepted").apply {
            addFlags(4)
            addFlags(64)
            addProperty("method", signInMethod.label)
        }

        logEvent(event)
    }

    override fun logEvent(event: AnalyticsEvent) {
        if (!event.isEnabled || isPaused) return

        // Events carrying flag 1 are held back until identify has seen an account with a custom
        // status.
        if(event.hasFlag(1) && !userHasName) return

        // Observers see the event before any sink, outside the lock and without runCatching.
        observers.forEach {
            it.onEvent(event)
        }

        synchronized(props) {
            sinks.forEach { provider ->
                runCatching {
                    provider.logEvent(event)
                }
            }
        }
    }

    override fun flush() {
        // Taken under the same lock so a flush cannot interleave with a sink's logEvent or
        // onResult.
        synchronized(props) {
            sinks.forEach { sink ->
                sink.flush()
            }
        }
    }

    /**
     * Checks if analytics processing is paused.
     *
     * @return `true` if analytics are paused; `false` otherwise.
     */
    private val isPaused
        get() = state.disableAnalyticsEntry().value

    companion object Factory {
        @JvmStatic
        @WorkerThread
        fun create(
            state: ConfigAccess,
            logger: Logger,
            context: Context
        ): AnalyticsRouter {
            // Initialize analytics logging
            logger.warn("(ANALYTICS) Initializing analytics")

            // Publish the debug option
            if (ZentevanHolder.runIfActive { zentevan -> zentevan.publish(debugOption) }) {
                debugOption.observable.filter(BooleanPredicate).subscribe()
            }

            // With the debug option on, events are logged instead of reported
            val loggerInstance = if (debugOption.getValue()) logger else null

            // Reporting and logging are mutually exclusive: debug on gives logging without
            // reporting, debug off gives reporting without logging.
            val shouldReport = loggerInstance == null

            logger.warn("(ANALYTICS) Reporting is ${if (shouldReport) "enabled" else "disabled"}, logging is ${if (loggerInstance == null) "disabled" else "enabled"}")

            val sinks = mutableListOf<PropertySink>()

            // Since one of the two always holds, the sinks are always added; the flag only decides
            // whether they report or log.
            if (shouldReport || loggerInstance != null) {
                sinks.add(FirebaseAnalyticsSink(context, loggerInstance, shouldReport))

                // Amplitude analytics for individual projects
                sinks.add(AmplitudeAnalyticsProvider(context, loggerInstance, shouldReport, ProductType.SELDEZO_WORK_CONSOLE))
                // Each Amplitude provider is bound to its own product type and decides on its own
                // whether an event or account matches it.
                sinks.add(AmplitudeAnalyticsProvider(context, loggerInstance, shouldReport, ProductType.SELDEZO_TEAM))
                sinks.add(AmplitudeAnalyticsProvider(context, loggerInstance, shouldReport, ProductType.DISPATCH))
            }

            // These listeners receive every event that passes logEvent's filters, regardless of
            // which sinks exist.
            val observers = listOf(
                AdminPropertyTagger({ AppState.getClient()?.conversation }, { AppGlobals.activeConfig }),

                SignInFlowListener(AccountRepositoryImpl()),

                NetworkPropertyListener { AppGlobals.activeConfig }
            )

            return AnalyticsRouter(sinks, observers, state)
        }

        /**
         * Defaults to false through the fallback lambda, so reporting is on unless the option is
         * switched on.
         */
        private val debugOption = FallbackValue(
            "analytics_debug",
            "Output Analytics to Log",
            true,
            3
        ) { false }

    }
}
