/*
 * Builds analytics events for sign-in, sign-up and status changes. Each companion factory creates
 * a concrete analytics.AnalyticsEvent by name, sets flags where needed and then fills in string or
 * numeric values. Most results are wrapped in AuthEvent so they can be passed on as the core
 * AnalyticsEvent interface. The status factories share one mapping from status code to type
 * string. signInEvents returns two events in a fixed order, sign_in then app_sign_in, or null when
 * it has nothing to report.
 */
package analytics

import accounts.Account2
import app.analytics.core.AnalyticsEvent
import app.di2.InstanceProvider
import app.signin.SignInContext
import app.signin.SignInMethod
import app.ui.AccountRepositoryImpl
import com.seldezo.client.core.login.LoginResponse
import team.AccountPlanResolver

/**
 * Every AnalyticsEvent member is delegated to the wrapped event, so the wrapper adds no state of
 * its own.
 */
open class AuthEvent(private val event: analytics.AnalyticsEvent) : AnalyticsEvent by event {

    enum class TriggerSource(val value: String) {
        BUTTON("button"),
        AUTOMATIC("automatic"),
        CHARGE("charge"),
        OTHER("other");
    }

    /**
     * Delegation with by forwards only interface members, not Any.toString, so this override makes
     * the wrapper print as the wrapped event.
     */
    override fun toString(): String {
        return event.toString()
    }

    companion object {

        /**
         * Helper function for creating sign in events.
         */
        @JvmStatic
        fun signInEvents(
            context: SignInContext?,
            account: Account2,
            response: LoginResponse?,
            username: String,
            result: Int
        ): List<AnalyticsEvent>? {
            // Result 47, a null context and a null method all give null rather than an empty list,
            // so callers must handle null.
            if (result == 47) return null
            val method = context?.method ?: return null

            val events = mutableListOf<AnalyticsEvent>()
            // Event values
            val isCoworkerInviteMethod =
                method == SignInMethod.LINK
                        && response?.isCoworkerInvite() ?: false
            // Example: method LINK with a response that reports a coworker invite gives
            // "invite_coworkers". LINK with a null response falls back to the method's label,
            // because the missing response counts as false.
            val methodValue = if (isCoworkerInviteMethod) {
                "invite_coworkers"
            } else {
                method.label
            }

            var event = analytics.AnalyticsEvent("sign_in")
            event.withFlags(64)
            event.putValue("method", methodValue)

            val repository = AccountRepositoryImpl()
            // The team value is added only when the resolver finds a plan for the account. With a
            // null response the resolver is given false for isTeamPlan.
            val plan = AccountPlanResolver(
                InstanceProvider(response?.isTeamPlan() ?: false),
                repository
            ).planFor(account)
            if (plan != null) {
                event.putValue("team", plan.code)
            }

            // Result codes map to labels. -1 is success, 2 and 50 both report fail_password, and
            // any code without a branch, such as 7, becomes fail_other.
            val resultValue = when (result) {
                -1 -> "success"
                1 -> "fail_username"
                2 -> "fail_password"
                48 -> "fail_2fa"
                49 -> "fail_inactive"
                50 -> "fail_password"
                else -> "fail_other"
            }
            event.putValue("result", resultValue)

            events.add(AuthEvent(event))

            // The variable is reused for the second event. The first one is already in the list,
            // so reassigning does not change it. This event carries only the method, with no team
            // or result.
            event = analytics.AnalyticsEvent("app_sign_in")
            event.withFlags(4)
            event.prepare()
            event.putValue("method", methodValue)
            events.add(AuthEvent(event))

            return events
        }

        /**
         * Sign up event.
         */
        @JvmStatic
        fun signUpEvent(phone: String?, media: Boolean, calls: Boolean, contacts: Boolean): AuthEvent {
            // Phone is 1 only when it is non-null and non-empty. The three booleans map true to 1
            // and false to 0.
            val event = analytics.AnalyticsEvent("sign_up")
            event.withFlags(16)
            event.putValue("phone", if (phone.isNullOrEmpty()) 0 else 1)
            event.putValue("calls", if (calls) 1 else 0)
            event.putValue("contacts", if (contacts) 1 else 0)
            event.putValue("media", if (media) 1 else 0)
            return AuthEvent(event)
        }

        /**
         * Status events.
         */
        @JvmStatic
        fun menuEvent(status: Int, solo: Boolean): AuthEvent {
            val event = analytics.AnalyticsEvent("status_changed")
            event.putValue("method", "menu")
            event.putValue("type", statusType(status, solo))
            return AuthEvent(event)
        }

        /**
         * Same shape as menuEvent, with the method value set to notification.
         */
        @JvmStatic
        fun notificationEvent(status: Int, solo: Boolean): AuthEvent {
            val event = analytics.AnalyticsEvent("status_changed")
            event.putValue("method", "notification")
            event.putValue("type", statusType(status, solo))
            return AuthEvent(event)
        }

        /** Car mode's status toggle, under the name its caller uses. */
        @JvmStatic
        fun statusChanged(status: Int, solo: Boolean): analytics.AnalyticsEvent = carModeEvent(status, solo)

        /**
         * Unlike the menu and notification factories, this returns the bare
         * analytics.AnalyticsEvent without the AuthEvent wrapper.
         */
        @JvmStatic
        fun carModeEvent(status: Int, solo: Boolean): analytics.AnalyticsEvent {
            val event = analytics.AnalyticsEvent("status_changed")
            event.putValue("method", "car_mode")
            event.putValue("type", statusType(status, solo))
            return event
        }

        /**
         * Example: status 2 gives solo when solo is true and available otherwise. The solo flag is
         * ignored for 0 and 3, and any other status, such as 1, gives an empty type.
         */
        private fun statusType(status: Int, solo: Boolean): String {
            return when (status) {
                0 -> "offline"
                2 -> if (solo) "solo" else "available"
                3 -> "busy"
                else -> ""
            }
        }
    }
}
