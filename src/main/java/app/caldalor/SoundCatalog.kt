/*
 * Fixed lookup table of the bundled notification sounds, keyed by asset path, so a stored file
 * name can be turned into its NotificationSound and its display label key. The map is built once,
 * when the object is first accessed, and is read-only.
 */
package app.caldalor

object SoundCatalog {
    /**
     * Each key equals the fileName of its value, so looking up a path and reading the record's own
     * path always agree. Localization keys are not unique: call_pending and incoming_busy both use
     * the bullhorn key, so reversing this map by label would collide. A path not listed here makes
     * get return null.
     */
    val sounds = mapOf(
        "snd/alert.wav" to NotificationSound("snd/alert.wav", "options_alerts_sounds_four_high_beeps"),
        "snd/call_accepted.wav" to NotificationSound("snd/call_accepted.wav", "options_alerts_sounds_chime_one"),
        "snd/call_ended.wav" to NotificationSound("snd/call_ended.wav", "options_alerts_sounds_bloop_one"),
        "snd/call_received.wav" to NotificationSound("snd/call_received.wav", "options_alerts_sounds_chime_two"),
        "snd/call_pending.wav" to NotificationSound("snd/call_pending.wav", "options_alerts_sounds_bullhorn"),
        "snd/channel_alert.wav" to NotificationSound("snd/channel_alert.wav", "options_alerts_sounds_four_low_beeps"),
        "snd/channel_texting.wav" to NotificationSound("snd/channel_texting.wav", "options_alerts_sounds_low_bell"),
        "snd/connection_found.wav" to NotificationSound("snd/connection_found.wav", "options_alerts_sounds_chime_three"),
        "snd/connection_lost.wav" to NotificationSound("snd/connection_lost.wav", "options_alerts_sounds_three_chirps"),
        "snd/default_contact_selected.wav" to NotificationSound("snd/default_contact_selected.wav", "options_alerts_sounds_bloop_two"),
        "snd/error.wav" to NotificationSound("snd/error.wav", "options_alerts_sounds_triple_beep_slow"),
        "snd/image.wav" to NotificationSound("snd/image.wav", "options_alerts_sounds_high_chirp"),
        "snd/incoming.wav" to NotificationSound("snd/incoming.wav", "options_alerts_sounds_double_beep"),
        "snd/incoming_busy.wav" to NotificationSound("snd/incoming_busy.wav", "options_alerts_sounds_bullhorn"),
        "snd/local_notification.wav" to NotificationSound("snd/local_notification.wav", "options_alerts_sounds_four_fast_beeps"),
        "snd/outgoing.wav" to NotificationSound("snd/outgoing.wav", "options_alerts_sounds_low_chirp"),
        "snd/over.wav" to NotificationSound("snd/over.wav", "options_alerts_sounds_beep"),
        "snd/pttup.wav" to NotificationSound("snd/pttup.wav", "options_alerts_sounds_dial_pad"),
        "snd/pttup_offline.wav" to NotificationSound("snd/pttup_offline.wav", "options_alerts_sounds_triple_beep_medium"),
        "snd/texting.wav" to NotificationSound("snd/texting.wav", "options_alerts_sounds_tin_can")
    )
}
