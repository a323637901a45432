/*
 * Adapts an AnalyticsEvent to the core Event interface and, through the MessageEvents companion,
 * builds the analytics events for chat messages sent, received and listened to. Each factory
 * returns two events: a detailed one with flag 64 carrying hashed display names, sizes, delay and
 * audio details, then a short "app_" one with flag 4 and the default flag cleared that keeps only
 * type, contact label and sometimes instancy. Private helpers turn timestamps, button origins and
 * audio routes into the values those events carry, and keep no state between calls.
 */
package analytics

import app.audio.AudioRoute
import app.buttons.ButtonBinding
import app.buttons.ButtonOrigin
import app.buttons.Connectable
import app.buttons2.AptTalkButton as AinaDevice
import app.buttons2.AinaHeadset
import app.buttons2.HardwareButton
import app.chat.AppServices
import app.chat.IncomingMessage
import app.chat.OutgoingMessage
import app.channel.ChatEntry
import app.contacts.model.Contact
import app.core.ServerClock
import app.analytics.core.hashedUserId
import app.analytics.core.AnalyticsEvent as Event
import app.history2.BaseDownloadTask

/**
 * Forwards every Event query, and toString, to the wrapped event.
 */
internal class WrappedEvent(private val event: AnalyticsEvent): Event {

    override fun isEnabled() = event.isEnabled

    /**
     * Returns the inner event, not this wrapper, so later chained calls skip the wrapper.
     */
    override fun withProperty(key: String, value: Any?): Event {
        event.putValue(key, value)
        return this.event
    }

    override fun describe(flags: Int): String = event.describe(flags)

    override fun getPropertiesForFlags(flags: Int): MutableMap<String, Any?>? = event.getPropertiesForFlags(flags)

    override fun getName(flags: Int): String = event.getName(flags)

    override fun getFlags(): Int = event.flags

    override fun hasFlag(flags: Int): Boolean = event.hasFlag(flags)

    override fun getProperties(): MutableMap<String, Any?> = event.properties

    override fun hasProperty(key: String): Boolean = event.hasProperty(key)

    override fun toString(): String = event.toString()

    companion object MessageEvents {

        @JvmStatic
        fun createTextSentEvents(
            chat: ChatEntry?,
            text: String?
        ): List<Event> {
            val events = mutableListOf<Event>()
            // chat must be non-null: getDisplayName accepts null, but chat!! then throws, and the
            // smart cast it leaves lets the second event read chat.label directly. text_value
            // holds only the text length, 0 for null text.
            events.add(
                AnalyticsEvent("message_sent")
                    .withFlags(64)
                    .putValue("type", "text")
                    .putValue("to_value", getDisplayName(chat))
                    .putValue("to", chat!!.label)
                    .putValue("source", "phone")
                    .putValue("text_value", text?.length ?: 0))

            // The short event carries flag 4 with the default flag cleared and keeps only type and
            // recipient label.
            events.add(
                AnalyticsEvent("app_message_sent")
                    .withFlags(4)
                    .clearDefaultFlag()
                    .putValue("type", "text")
                    .putValue("to", chat.label)
            )
            return events
        }

        @JvmStatic
        fun createTextReceivedEvents(
            chat: ChatEntry?,
            text: String?,
            sentTime: Long,
            inBackground: Boolean,
            offline: Boolean
        ): List<Event> {
            val events = mutableListOf<Event>()
            // delay comes from getElapsedTime, so a zero sentTime or a send time later than the
            // device clock gives 0.
            events.add(
                AnalyticsEvent("message_received")
                    .withFlags(64)
                    .putValue("type", "text")
                    .putValue("from", chat!!.label)
                    .putValue("from_value", getDisplayName(chat))
                    .putValue("text_value", text?.length ?: 0)
                    .putValue("delay", getElapsedTime(sentTime))
                    .putValue("in_background", inBackground)
                    .putValue("offline_message", offline)
            )

            events.add(
                AnalyticsEvent("app_message_received")
                    .withFlags(4)
                    .clearDefaultFlag()
                    .putValue("type", "text")
                    .putValue("from", chat.label)
            )
            return events
        }

        @JvmStatic
        fun createAlertSentEvents(
            chat: ChatEntry?,
            text: String?,
            source: ButtonOrigin?,
        ): List<Event> {
            val events = java.util.ArrayList<Event>()

            // Same layout as the text event, but source comes from getSourceName; a null origin
            // counts as Screen and reports "phone".
            events.add(
                AnalyticsEvent("message_sent").withFlags(64)
                    .putValue("type", "alert")
                    .putValue("to_value", getDisplayName(chat))
                    .putValue("to", chat!!.label)
                    .putValue("source", getSourceName(source))
                    .putValue("text_value", text?.length ?: 0)
            )

            events.add(
                AnalyticsEvent("app_message_sent").withFlags(4)
                    .clearDefaultFlag()
                    .putValue("type", "alert")
                    .putValue("to", chat.label)
            )
            return events
        }

        @JvmStatic
        fun createAlertReceivedEvents(
            chat: ChatEntry?,
            text: String?,
            sentTime: Long,
            inBackground: Boolean,
            offline: Boolean,
        ): List<Event> {
            val events = java.util.ArrayList<Event>()

            // Mirrors the text-received events with type "alert"; chat must again be non-null.
            events.add(
                AnalyticsEvent("message_received").withFlags(64)
                    .putValue("type", "alert")
                    .putValue("from_value", getDisplayName(chat))
                    .putValue("from", chat!!.label)
                    .putValue("text_value", text?.length ?: 0)
                    .putValue("delay", getElapsedTime(sentTime))
                    .putValue("in_background", inBackground)
                    .putValue("offline_message", offline)
            )

            events.add(
                AnalyticsEvent("app_message_received").withFlags(4)
                    .clearDefaultFlag()
                    .putValue("type", "alert")
                    .putValue("from", chat.label)
            )
            return events
        }

        @JvmStatic
        fun createImageReceivedEvents(
            chat: ChatEntry?,
            sentTime: Long,
            inBackground: Boolean,
            offline: Boolean,
        ): List<Event> {
            val events = java.util.ArrayList<Event>()

            // Image and location messages have no text, so text_value is left out; otherwise the
            // received layout is kept.
            events.add(
                AnalyticsEvent("message_received").withFlags(64)
                    .putValue("type", "image")
                    .putValue("from_value", getDisplayName(chat))
                    .putValue("from", chat!!.label)
                    .putValue("delay", getElapsedTime(sentTime))
                    .putValue("in_background", inBackground)
                    .putValue("offline_message", offline)
            )

            events.add(
                AnalyticsEvent("app_message_received").withFlags(4)
                    .clearDefaultFlag()
                    .putValue("type", "image")
                    .putValue("from", chat.label)
            )
            return events
        }

        @JvmStatic
        fun createLocationReceivedEvents(
            chat: ChatEntry?,
            sentTime: Long,
            inBackground: Boolean,
            offline: Boolean,
        ): List<Event> {
            val events = java.util.ArrayList<Event>()

            events.add(
                AnalyticsEvent("message_received").withFlags(64)
                    .putValue("type", "location")
                    .putValue("from_value", getDisplayName(chat))
                    .putValue("from", chat!!.label)
                    .putValue("delay", getElapsedTime(sentTime))
                    .putValue("in_background", inBackground)
                    .putValue("offline_message", offline)
            )

            events.add(
                AnalyticsEvent("app_message_received").withFlags(4)
                    .clearDefaultFlag()
                    .putValue("type", "location")
                    .putValue("from", chat.label)
            )
            return events
        }

        @JvmStatic
        fun createVoiceSentEvents(context: OutgoingMessage): List<Event> {
            val events = java.util.ArrayList<Event>()
            // priority is read only when the binding is a HardwareButton; any other binding, or
            // null, leaves it null and keeps context.source.
            val source: ButtonBinding? = context.sourceRoute
            val priority = (source as? HardwareButton)?.priority
            // buttons with these priorities are reported as the SDK source
            val origin = if (priority == 5003 || priority == 5004 || priority == 5005 || priority == 5006 || priority == -1) {
                ButtonOrigin.Sdk
            } else {
                context.source
            }
            // A null contact gives an empty "to" and a null to_value. source_accessory is "aina"
            // for AinaDevice or AinaHeadset, the label for any other Connectable binding, and
            // "[none]" otherwise, including a null binding.
            events.add(
                AnalyticsEvent("message_sent").withFlags(64)
                    .putValue("type", "voice")
                    .putValue("to_value", getDisplayName(context.contact))
                    .putValue("to", context.contact?.label ?: "")
                    .putValue("source", getSourceName(origin))
                    .putValue("source_accessory", if (source is AinaDevice || source is AinaHeadset) "aina" else {
                        if (source is Connectable) source.label else "[none]"
                    })
                    .putValue("voice_value", context.duration)
            )

            events.add(
                AnalyticsEvent("app_message_sent").withFlags(4)
                    .clearDefaultFlag()
                    .putValue("type", "voice")
                    .putValue("to", context.contact?.label ?: "")
            )
            return events
        }

        @JvmStatic
        fun createVoiceReceivedEvents(context: IncomingMessage, route: AudioRoute?): List<Event> {
            val events = ArrayList<Event>()
            // Any non-zero flags value gives "history only"; with flags 0, isPlayStarted chooses
            // "live" or "queue".
            val instancy: String = if (context.flags == 0) {
                if (context.isPlayStarted) "live" else "queue"
            } else {
                "history only"
            }
            // contact must be non-null because of contact!!; voice_value is 0 when item is null,
            // in_background takes supportsVoiceNow, and offline_message takes isPreRecorded.
            events.add(
                AnalyticsEvent("message_received").withFlags(64)
                    .putValue("type", "voice")
                    .putValue("from_value", getDisplayName(context.contact))
                    .putValue("from", context.contact!!.label)
                    .putValue("instancy", instancy)
                    .putValue("voice_value", context.item?.duration ?: 0)
                    .putValue("audio_accessory", getAudioAccessory(route))
                    .putValue("audio_mode", getAudioMode(route))
                    .putValue("delay", getElapsedTime(context.message.sentTime))
                    .putValue("in_background", context.supportsVoiceNow())
                    .putValue("offline_message", context.isPreRecorded))

            // Repeats instancy so both events report the same value.
            events.add(
                AnalyticsEvent("app_message_received").withFlags(4)
                    .clearDefaultFlag()
                    .putValue("type", "voice")
                    .putValue("from", context.contact!!.label)
                    .putValue("instancy", instancy))
            return events
        }

        @JvmStatic
        fun createMessageListenedEvents(message: BaseDownloadTask, route: AudioRoute?, contact: ChatEntry?): List<Event> {
            val events = java.util.ArrayList<Event>()
            // An unread message gives "first time", a read one "repeat".
            val time = if (!message.isRead) "first time" else "repeat"
            // contact may be null here, leaving "from" null; my_messages is 0 for incoming
            // messages and 1 otherwise.
            events.add(
                AnalyticsEvent("message_listened").withFlags(64)
                    .putValue("from", contact?.label)
                    .putValue("time", time)
                    .putValue("audio_mode", getAudioMode(route))
                    .putValue("audio_accessory", getAudioAccessory(route))
                    .putValue("my_messages", if (message.isIncomingMessage) 0 else 1)
            )

            events.add(
                AnalyticsEvent("app_message_listened").withFlags(4)
                    .clearDefaultFlag()
                    .putValue("from", contact?.label)
            )
            return events
        }

        // Subtracts the timestamp from ServerClock device time and clamps the result at 0; a zero
        // timestamp returns 0 without reading the clock. Example: device time 10500 and time 10000
        // give 500; time 11000 gives 0.
        private fun getElapsedTime(time: Long): Long {
            if (time == 0L) {
                return 0L
            }
            val time = ServerClock.getDeviceTime() - time
            if (time < 0L) {
                return 0L
            }
            return time
        }

        // null is treated as Screen, which has no case of its own and, like any other unlisted
        // origin, falls through to "phone".
        private fun getSourceName(source: ButtonOrigin?): String {
            return when (source ?: ButtonOrigin.Screen) {
                ButtonOrigin.Sdk -> "sdk"
                ButtonOrigin.HomeScreenWidget -> "android widget"
                ButtonOrigin.Vox -> "vox"
                ButtonOrigin.Voice -> "voice"
                ButtonOrigin.Overlay -> "overlay"
                ButtonOrigin.CarMode -> "car_mode"
                ButtonOrigin.Media,
                    ButtonOrigin.Headset1,
                    ButtonOrigin.Headset2,
                    ButtonOrigin.Headset3 -> "wired"
                // These wearable and Bluetooth accessory origins all report "bluetooth".
                ButtonOrigin.Wearable,
                    ButtonOrigin.BluetoothSpp,
                    ButtonOrigin.BluetoothLe,
                    ButtonOrigin.CodaWheel,
                    ButtonOrigin.Plantronics,
                    ButtonOrigin.RennoTia,
                    ButtonOrigin.Dellking -> "bluetooth"
                else -> "phone"
            }
        }

        @Suppress("SENSELESS_COMPARISON")
        private fun getAudioMode(route: AudioRoute?): String {
            // Checked first, so a wired route reports "wired" whatever its device type; a null
            // route or an unlisted type gives "[unknown]".
            if (route?.isWired == true) {
                return "wired"
            }
            return when (route?.route) {
                AudioRoute.AudioDeviceType.Speaker -> "speaker"
                AudioRoute.AudioDeviceType.Earpiece -> "earpiece"
                AudioRoute.AudioDeviceType.Bluetooth -> "bluetooth"
                else -> "[unknown]"
            }
        }

        @Suppress("SENSELESS_COMPARISON")
        private fun getAudioAccessory(route: AudioRoute?): String {
            if (route?.isWired == true) {
                return "headphones"
            }
            val name = route?.name
            if (name.isNullOrEmpty()) {
                return "[none]"
            }
            if (name.contains("APTT")) {
                return "aina"
            }
            return name
        }

        // Locked contacts report the fixed "echo"; otherwise the name is hashed with hashedUserId
        // and the AppServices proxy, so the value never holds the raw name. A null contact or name
        // gives null.
        fun getDisplayName(contact: Contact?): String? {
            return when {
                contact?.isLocked() == true -> "echo"
                else -> contact?.getName()?.let { hashedUserId(it, null, AppServices.getProxy()) }
            }
        }
    }
}
