/*
 * Builds the contact and channel analytics events. Each factory creates an AnalyticsEvent with its
 * name and properties, adds flag 16, and wraps it in ContactEvent, which forwards the interface
 * members to that event through delegation. Channel events go through EventFactory, whose
 * fillProperties adds the channel type and the settings fields shared by created and subscribed
 * events. The companion holds one shared factory plus the contact request and response events.
 */
package analytics

import app.channel.Channel2
import app.contacts.model.ChannelContact
import app.contacts.model.ChannelType
import app.core2.ImageUtils
import app.profile2.ChannelSettings

@Suppress("NAME_SHADOWING")
class ContactEvent(private val event: AnalyticsEvent) : app.analytics.core.AnalyticsEvent by event {
    /**
     * label is the value written as the source property.
     */
    enum class Source(val label: String) {
        SEARCH_CHANNEL("find channel"),
        SEARCH_USER("user search"),
        QR("qr code"),
        POPULAR("popular"),
        INVITATION("invitation"),
        ADDRESS_BOOK("address book"),
        CHANNEL("channel"),
        UNKNOWN("unknown");
    }

    class EventFactory {
        /**
         * Joins the non-empty strings with a comma. Empty strings are omitted.
         */
        private fun joinNonBlank(array: Array<String>?): String {
            if (array == null) {
                return ""
            }
            // Example: ["en", "", "fr"] gives "en, fr", since the separator is added only after a
            // string has already been written.
            val builder = StringBuilder()

            for (str in array) {
                if (!ImageUtils.isEmpty(str)) {
                    if (builder.length > 0) {
                        builder.append(", ")
                    }
                    builder.append(str)
                }
            }

            return builder.toString()
        }

        private fun fillProperties(
            event: AnalyticsEvent,
            contact: ChannelContact,
            settings: ChannelSettings?,
        ): ContactEvent {
            // Channel types other than the four listed give an empty type.
            event.putValue("type", when (contact.channelType) {
                ChannelType.OPEN -> "anyone can talk"
                ChannelType.BROADCAST -> "listen only"
                ChannelType.PROTECTED -> "zelect"
                ChannelType.PROTECTED_PLUS -> "zelect+"
                else -> ""
            })

            // With null settings, every settings-derived property falls back: language, category
            // and verified_phone become empty strings, and verified_email and password become 0.
            event.putValue("language", joinNonBlank(settings?.tags))

            var verifiedPhone: String = ""

            // Only 0, 1 and 2 map to a label; any other value leaves the empty string.
            when (settings?.requireVerifiedPhone) {
                0 ->
                    verifiedPhone = "never"

                1 ->
                    verifiedPhone = "to speak"

                2 ->
                    verifiedPhone = "always"
            }

            event.putValue("verified_phone", verifiedPhone)
            event.putValue("verified_email", if (settings?.isRequireVerifiedEmail == true) 1 else 0)
            event.putValue("category", joinNonBlank(settings?.categories))
            event.putValue("password", if (settings?.hasPassword() == true) 1 else 0)

            return ContactEvent(event)
        }

        fun createChannelCreated(
            contact: ChannelContact,
            settings: ChannelSettings?,
            sc: String?,
            swc: String?,
        ): ContactEvent {
            val event = AnalyticsEvent("channel_created")
            event.addFlags(16)
            // The survey values are written as given, even when null.
            event.putValue("survey_category", sc)
            event.putValue("survey_work_category", swc)

            return fillProperties(event, contact, settings)
        }

        fun createChannelSubscribed(
            contact: Channel2,
            source: Source,
            settings: ChannelSettings?,
        ): ContactEvent {
            val event = AnalyticsEvent("channel_subscribed")
            event.addFlags(16)
            event.putValue("source", source.label)
            // Online and total subscriber counts come from the contact at the time the event is
            // built.
            event.putValue("number_online", contact.onlineCount)
            event.putValue("number_total", contact.subscriberCount)

            return fillProperties(event, contact, settings)
        }
    }

    /**
     * Interface delegation with by does not cover toString, so it is forwarded by hand to show the
     * wrapped event.
     */
    override fun toString(): String {
        return event.toString()
    }

    companion object {
        @JvmField
        val builder: EventFactory = EventFactory()

        @JvmStatic
        fun contactRequest(s: Source): ContactEvent {
            val event = AnalyticsEvent("contact_request")
            event.putValue("source", s.label)
            event.addFlags(16)

            return ContactEvent(event)
        }

        @JvmStatic
        fun contactBlocked(): ContactEvent {
            // Blocked and declined share the event name contact_responded and differ only in the
            // result property.
            val event = AnalyticsEvent("contact_responded")
            event.putValue("result", "block")
            event.addFlags(16)

            return ContactEvent(event)
        }

        @JvmStatic
        fun contactDeclined(): ContactEvent {
            val event = AnalyticsEvent("contact_responded")
            event.putValue("result", "decline")
            event.addFlags(16)

            return ContactEvent(event)
        }
    }
}
