/*
 * Turns onboarding callbacks into DefaultAnalyticsEvent objects and logs them through
 * PropertySink. Most events are logged immediately. Team creation is deferred to a
 * StatusCodeSource callback and is logged only if the configured host2 then equals the selected
 * network name. AccountSettings is obtained through a Provider, so host2 is read at callback time
 * rather than at injection.
 */
package onboarding

import app.analytics.core.DefaultAnalyticsEvent
import app.analytics.core.PropertySink
import app.status.StatusCodeSource
import app.ui.AccountSettings
import com.seldezo.onboarding.model.SurveyChoice
import com.seldezo.onboarding.model.SurveyQuestion
import javax.inject.Inject
import javax.inject.Provider

class OnboardingAnalyticsReporter
    @Inject
    constructor(
        private val apiConnection: PropertySink,
        private val pttBus: StatusCodeSource,
        private val customization: Provider<AccountSettings>,
    ) : OnboardingListener {
        override fun onScreenShown(source: OnboardingListener.Screen) {
            apiConnection.logEvent(
                DefaultAnalyticsEvent("signup_screen_view").apply {
                    addFlags(16)
                    addProperty("source", source.eventName)
                },
            )
        }

        override fun onNetworkSelected(
            networkName: String,
            publicDomain: Boolean,
        ) {
            // Log the team creation only once the active network is the one that was selected.
            pttBus.requestCode(0) {
                // If host2 does not match when the callback runs, nothing is logged and there is
                // no retry.
                if (networkName == customization.get().host2) {
                    apiConnection.logEvent(
                        DefaultAnalyticsEvent("team_created").apply {
                            addFlags(64)
                            addProperty("admin", 1)
                            addProperty("network_name", networkName)
                            // The boolean is sent as 1 or 0, while team is sent as the string "1"
                            // and admin as the number 1.
                            addProperty("public_domain", if (publicDomain) 1 else 0)
                            addProperty("team", "1")
                        },
                    )
                }
            }
        }

        override fun onSurveyAnswered(
            question: SurveyQuestion,
            choice: SurveyChoice,
        ) {
            apiConnection.logEvent(
                DefaultAnalyticsEvent(question.analyticsEventKey).apply {
                    // Both the event name and the property key come from the question, and only
                    // the value comes from the chosen answer.
                    addProperty(question.analyticsParameter, choice.value)
                },
            )
        }

        override fun showCreateTeam() {
            // These view events carry no properties or flags.
            apiConnection.logEvent(DefaultAnalyticsEvent("create_team_view"))
        }

        override fun showForkScreen() {
            apiConnection.logEvent(DefaultAnalyticsEvent("fork_screen_view"))
        }

        override fun showEmailConfirmation() {
            apiConnection.logEvent(DefaultAnalyticsEvent("email_confirmation_view"))
        }
    }
