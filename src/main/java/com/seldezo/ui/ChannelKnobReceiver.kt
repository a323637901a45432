/*
 * Turns knob and channel-button broadcasts into channel-selector contact actions. Down and up
 * actions call onContactAdded and onContactRemoved, and set-channel actions pass an index read
 * from the extras to onContactMoved. Actions are matched against the three companion arrays, and
 * anything else is logged and ignored. Nothing happens without an intent or a client.
 */
package com.seldezo.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.core2.AppState
import app.ui.AppGlobals
import app.ui.ScreenId

class ChannelKnobReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || AppState.getClient() == null) {
            return
        }

        val log = AppGlobals.logSink
        val action = intent.action
        log.info("(KNOB) Received ptt button broadcast with action: $action")
        val extras = intent.extras
        // isEmpty == false holds only for extras that are non-null and not empty.
        if (extras?.isEmpty == false) {
            log.info("(KNOB) Extras: $extras")
        }

        // Handle channel up/down first
        when (intent.action) {
            in CHANNEL_DOWN_ACTIONS -> {
                AppState.getLazyContacts().onContactAdded(ScreenId.ChannelSelector, true, null)
                return
            }
            in CHANNEL_UP_ACTIONS -> {
                AppState.getLazyContacts().onContactRemoved(ScreenId.ChannelSelector, true, null)
                return
            }
            in SET_CHANNEL_ACTIONS -> {
                // Continue below
            }
            else -> {
                // Each match above returns at once, so the code below runs only for
                // SET_CHANNEL_ACTIONS.
                return  // Bail
            }
        }

        // Channel set intent
        val ev = intent.extras ?: return

        // Channel number from the extras
        val index: Int? = if (ev.containsKey("frequencyNum")) {
            // frequencyNum wins when both keys are present, and getInt yields 0 when the key holds
            // a value that is not an int.
            ev.getInt("frequencyNum")
        } else if (ev.containsKey("com.seldezo.extra.channel")) {
            ev.getInt("com.seldezo.extra.channel")
        } else null
        if (index != null) {
            // The index is passed on as received, with no range check here.
            AppState.getLazyContacts().onContactMoved(index, ScreenId.ChannelSelector, true)
        }
    }

    companion object {
        /**
         * The when branches match with exact string equality through Array.contains.
         */
        private val CHANNEL_DOWN_ACTIONS: Array<String> = arrayOf(
            "com.seldezo.intent.channelDown",
            "android.intent.action.CHANNELDOWN.down",
            "android.intent.action.P2.down",
            "android.intent.action.CHANNELDOWN",
            "android.intent.action.pttDown.down")
        private val CHANNEL_UP_ACTIONS: Array<String> = arrayOf(
            "com.seldezo.intent.channelUp",
            "android.intent.action.CHANNELUP.down",
            "android.intent.action.P3.down",
            "android.intent.action.CHANNELUP",
            "android.intent.action.pttUp.down")
        private val SET_CHANNEL_ACTIONS: Array<String> = arrayOf(
            "com.seldezo.intent.setChannel",
            // DFL knob
            "com.dfl.knob")
    }
}
