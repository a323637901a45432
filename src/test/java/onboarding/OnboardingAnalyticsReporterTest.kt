package onboarding

import app.analytics.core.AnalyticsEvent
import app.analytics.core.PropertySink
import app.status.StatusCodeSource
import app.ui.AccountSettings
import events.Event
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import onboarding3.TeamsSurvey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.reflect.Proxy
import javax.inject.Provider

/** Team sign-up analytics: a created team is reported once its network is the active one; survey answers report per question. */
class OnboardingAnalyticsReporterTest {
    private val logged = ArrayList<AnalyticsEvent>()
    private var activeNetwork: String? = null

    private val sink = Proxy.newProxyInstance(PropertySink::class.java.classLoader, arrayOf(PropertySink::class.java)) { _, method, args ->
        if (method.name == "logEvent") logged.add(args[0] as AnalyticsEvent)
        null
    } as PropertySink

    private val settings = Proxy.newProxyInstance(AccountSettings::class.java.classLoader, arrayOf(AccountSettings::class.java)) { _, method, _ ->
        if (method.name == "getHost2") activeNetwork else throw UnsupportedOperationException(method.name)
    } as AccountSettings

    /** Answers a request for the current state at once, as the bus does for a sticky code. */
    private val bus = object : StatusCodeSource {
        override fun requestCode(code: Int, callback: (Event) -> Unit) = callback(Event(code))
        override fun subscribeAll(callback: (Event) -> Unit): Disposable = throw UnsupportedOperationException()
        override fun subscribeCode(code: Int, callback: (Event) -> Unit): Disposable = throw UnsupportedOperationException()
        override fun subscribeCodes(codes: Set<Int>, callback: (Event) -> Unit): Disposable = throw UnsupportedOperationException()
        override fun observeCodes(codes: Set<Int>): Observable<Event> = throw UnsupportedOperationException()
        override fun submit(event: Event) = throw UnsupportedOperationException()
        override fun observeCodes(vararg codes: Int): Observable<Event> = throw UnsupportedOperationException()
    }

    private val reporter = OnboardingAnalyticsReporter(sink, bus, Provider { settings })

    @Test
    fun teamCreatedOnlyForTheActiveNetwork() {
        activeNetwork = "other"
        reporter.onNetworkSelected("acme", publicDomain = true)
        assertTrue(logged.isEmpty())

        activeNetwork = "acme"
        reporter.onNetworkSelected("acme", publicDomain = false)
        assertEquals(1, logged.size)
        val event = logged[0]
        assertEquals("team_created", event.getName(64))
        assertTrue(event.hasFlag(64))
        assertEquals("acme", event.properties["network_name"])
        assertEquals(0, event.properties["public_domain"])
    }

    @Test
    fun surveyAnswerIsReportedUnderItsQuestionsEvent() {
        val question = TeamsSurvey().getTeamSizeQuestion()
        reporter.onSurveyAnswered(question, question.choices[2])
        reporter.onScreenShown(OnboardingListener.Screen.FLOW_CHOICE)

        assertEquals("onboarding_team_size_selected", logged[0].getName(2))
        assertEquals(mapOf("team_size" to "3"), logged[0].properties)
        assertEquals("signup_screen_view", logged[1].getName(16))
        assertEquals("fork", logged[1].properties["source"])
    }
}
