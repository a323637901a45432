/*
 * Builds analytics events for call lifecycle moments (created, taken, ended) and hands them to an
 * optional PropertySink. Every event starts from newEvent, which stamps the channel name and a uid
 * derived from the current server and username. Each log method then adds its own timing, method
 * and contact properties. When reporter is null the event is still built but never sent.
 */
package app.analytics

import app.analytics.core.DefaultAnalyticsEvent
import app.analytics.core.PropertySink
import app.calls.Call
import app.core.ServerClock
import app.crypto.Session
import java.util.Locale

class CallEventLogger(
    private val reporter: PropertySink?,
    private val hasher: Session,
    private var username: String?,
    private var server: String?,
    private val channelName: String
) {
    /**
     * The value strings are what gets written as the "method" property.
     */
    enum class CallMethod(val value: String) {
        HISTORY("history"),
        CHANNEL_USERS("channel_users"),
        TALK_SCREEN("talk_screen"),
        UNSUBSCRIBE("unsubscribe"),
        SIGN_OUT("sign_out"),
        EXIT("exit"),
        DRIVER_ENDED("driver_ended")
    }

    private fun newEvent(eventName: String): DefaultAnalyticsEvent {
        val event = DefaultAnalyticsEvent(eventName)

        event.addFlags(32)
        event.addProperty("channel", channelName)

        val server = this.server
        val username = this.username

        // uid stays null unless both server and username are set, so events can carry a null uid.
        var uid: String? = null
        if (server != null && username != null) {
            // Both parts are lower-cased with Locale.ROOT before joining, e.g. server "EU1" and
            // username "Bob" give "eu1:bob", so case differences map to the same uid.
            val canonicalUid = "${server.lowercase(Locale.ROOT)}:${username.lowercase(Locale.ROOT)}"
            val hashedUid = hasher.toText(hasher.wrap(canonicalUid.toByteArray(charset("UTF-8"))))

            uid = hashedUid
        }

        event.addProperty("uid", uid)

        return event
    }

    fun logCallEnded(
        call: Call,
        method: CallMethod?
    ) {
        val now = ServerClock.getDeviceTime()

        // Both durations are measured back from one reading of now, e.g. now 10000 with answeredAt
        // 4000 gives time_active 6000.
        val timeActive = now - call.answeredAt
        val timeClose = now - call.getLastMessageTimestamp()

        val event = newEvent("call_ended")

        event.addProperty("time_active", timeActive)
        event.addProperty("time_close", timeClose)
        event.addProperty("messages", call.messageCount)

        // A null method falls back to the call's own reason.
        event.addProperty("method", method?.value ?: call.reason)
        // Each character is upper-cased and then lower-cased
        event.addProperty(
            "contact_uid",
            call.user?.let { user -> String(CharArray(user.length) { user[it].uppercaseChar().lowercaseChar() }) }
        )

        reporter?.logEvent(event)
    }

    fun logCallCreated(
        method: CallMethod,
        outcome: Int,
        contactUid: String?
    ) {
        val event = newEvent("call_created")

        event.addProperty("method", method.value)
        event.addProperty("outcome", CallOutcome.label(outcome))
        event.addProperty(
            "contact_uid",
            contactUid?.let { uid -> String(CharArray(uid.length) { uid[it].uppercaseChar().lowercaseChar() }) }
        )

        reporter?.logEvent(event)
    }

    fun logCallTaken(
        call: Call,
    ) {
        val now = ServerClock.getDeviceTime()

        // time_pending counts from the last message timestamp, the same base used for time_close
        // in logCallEnded.
        val timePending = now - call.getLastMessageTimestamp()

        val event = newEvent("call_taken")

        // A taken call is always reported as accepted
        event.addProperty("is_accepted", 1)
        event.addProperty("method", CallMethod.TALK_SCREEN.value)
        event.addProperty("time_pending", timePending)
        event.addProperty(
            "contact_uid",
            call.user?.let { user -> String(CharArray(user.length) { user[it].uppercaseChar().lowercaseChar() }) }
        )

        reporter?.logEvent(event)
    }
}
