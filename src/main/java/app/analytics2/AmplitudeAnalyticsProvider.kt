package app.analytics2

import accounts.Account2
import analytics.ResultListener
import android.content.Context
import app.analytics.core.AnalyticsEvent
import app.analytics.core.ProductType
import app.analytics.core.PropertySink
import app.analytics.core.PropertySink.SinkUtils
import app.core.StringUtils
import app.signin.SignInMethod
import app.ui.AccountSettings
import app.ui.Logger
import com.amplitude.api.Identify
import org.json.JSONObject
import team.AccountPlanSource

/**
 * A sink for analytics events and properties using the Amplitude SDK.
 *
 * @param context The [Context] used to initialize the Amplitude SDK.
 * @param logger An optional [Logger] for logging debugging information.
 * @param enabled Indicates whether the Amplitude SDK is initialized for reporting.
 * @param project The product type, used for filtering analytics data.
 */
class AmplitudeAnalyticsProvider(
    private val context: Context,
    private val logger: Logger?,
    private val enabled: Boolean,
    private val project: ProductType
) : PropertySink, ResultListener {
    /**
     * Each provider has its own manager, so every ProductType gets a separate client and
     * initialization flag.
     */
    private val amplitudeManager = AmplitudeManager()

    /**
     * Map of properties associated with the current account or user.
     */
    private val userProperties = HashMap<String, String>()

    /**
     * Account information for the current user, if available.
     */
    private var account: Account2? = null

    /**
     * Customization settings set by the [identify] method.
     */
    private var customization: AccountSettings? = null

    /**
     * Handles changes to analytics properties.
     *
     * If Amplitude is initialized and the account matches the project, the properties are sent;
     * otherwise initialization is attempted.
     *
     * @param maskedProperties A map of property keys and values.
     */
    override fun onResult(maskedProperties: Map<String, Any?>) {
        // Masking uses this project's flags, so each provider may keep a different subset of the
        // same input.
        val safeProperties = SinkUtils.maskProperties(maskedProperties, project.flags)
        // Stored even when nothing is sent yet, so ensureInitialized can send everything collected
        // once this project matches.
        userProperties.putAll(safeProperties)

        // Only this call's values are sent here. Earlier ones went out when collected or at
        // initialization.
        if (isInitialized() && project.matchesAccount(account, customization, userProperties)) {
            setUserProperties(safeProperties)
        } else {
            // If this call initializes the client, all properties collected so far are sent there.
            ensureInitialized(null)
        }
    }

    override fun setProperty(name: String, value: String?) {
    }

    override fun onLogin(source: String, connected: Boolean, network: String?, workId: String?) {
    }

    override fun onLogout() {
    }

    override fun onTimeSpent(disconnectedTime: Long, connectedTime: Long) {
    }

    override fun onAccountUpdate(phone: String?, email: String?, deepLink: Boolean) {
    }

    /**
     * Transforms a map of properties into their masked representations.
     *
     * @param properties A map of property keys and values.
     * @param maskingFlags Flags selecting the masking rules.
     * @return A map of masked property keys and values.
     */
    override fun getMaskedProperties(
        properties: Map<String, Any?>,
        maskingFlags: Int
    ): Map<String, String> {
        return SinkUtils.maskProperties(properties, maskingFlags)
    }

    /**
     * Sets the account information used for analytics tracking.
     *
     * @param account The account object associated with the user.
     * @param customization The account's customization settings.
     */
    override fun identify(account: Account2, customization: AccountSettings) {
        // Account and settings feed matchesAccount, which decides whether this project reports at
        // all.
        this.account = account
        this.customization = customization
    }

    override fun onAvatarChange(outcome: String?, canceled: Boolean) {
    }

    override fun onInvite(value: String?, inviteType: String, forTrial: Boolean, accountType: AccountPlanSource.AccountPlan?) {
    }

    override fun onRefresh() {
    }

    override fun onSignInMethod(signInMethod: SignInMethod) {
    }

    /**
     * Logs a custom analytics event.
     *
     * @param event The event to be logged.
     */
    override fun logEvent(event: AnalyticsEvent) {
        // A matching event can start initialization even before any account matches.
        ensureInitialized(event)

        if (!amplitudeManager.isInitialized) return
        // The event is sent when either the event itself or the current account matches this
        // project.
        if (!project.matchesEvent(event) &&
            !project.matchesAccount(account, customization, userProperties)
        ) return

        // Event properties for this project's flags
        val properties = event.getPropertiesForFlags(project.flags)

        // When getPropertiesForFlags returns null, nothing is sent or logged.
        if(properties != null) {
            val json = JSONObject(properties)
            val name = event.getName(project.flags)
            amplitudeManager.client?.logEvent(name, json)

            logger?.let {
                logger.warn("(AMPLITUDE) (${project.name}) Send event: $name ${StringUtils.toDisplayString(properties)}")
            }
        }
    }

    override fun flush() {
    }

    /**
     * Sets user properties in Amplitude based on the provided map.
     *
     * @param properties A map of property keys and values to set for the user.
     */
    private fun setUserProperties(properties: Map<String, String>) {
        var hasUpdates = false
        val identifyObj = Identify()

        properties.forEach { (key, value) ->
            if (key == "user_id") {
                amplitudeManager.client?.setUserId(value)

                logger?.warn("(AMPLITUDE) (${project.name}) Set user id: $value")
            } else {
                hasUpdates = true

                logger?.warn("(AMPLITUDE) (${project.name}) Set user property: $key=$value")

                if (value != null) {
                    identifyObj.set(key, value)
                } else {
                    identifyObj.unset(key)
                }
            }
        }

        // All other keys go out in one call. It is skipped when the map is empty or holds only
        // user_id.
        if (hasUpdates) {
            amplitudeManager.client?.identify(identifyObj)
        }
    }

    /**
     * Ensures that the Amplitude SDK is initialized when the project matches.
     *
     * This function performs the following:
     * - Checks whether the project matches the given event or the current account and properties.
     * - Initializes the Amplitude SDK if reporting is enabled, otherwise only marks it initialized.
     * - Sends the collected user properties.
     *
     * @param event The analytics event to be processed. If null, the initialization may still
     *              proceed if the project matches account or properties.
     */
    private fun ensureInitialized(event: AnalyticsEvent?) {
        // A project that matches neither the event nor the account stays uninitialized, so its SDK
        // is never started.
        if (!project.matchesEvent(event) && !project.matchesAccount(account, customization, userProperties)) return

        if (isInitialized()) return

        logger?.let {
            logger.warn("(AMPLITUDE) Init for project ${project.name}")
        }

        if (enabled) {
            amplitudeManager.init(project, context)
        } else {
            amplitudeManager.markInitialized()
        }

        // Sends every property gathered so far, including those stored before initialization.
        setUserProperties(userProperties)
    }

    private fun isInitialized() = amplitudeManager.isInitialized
}
