package com.seldezo.ui

import app.core2.AppState

/**
 * Base class for an object that represents the current app state
 * as an indicator state.
 */
abstract class StatusIndicator : ActionCallback {

   enum class IndicatorState {
        /**
         * Indicates no app activity.
         */
        NONE,
        /**
         * Indicates incoming speech.
         */
        INCOMING,
        /**
         * Indicates outgoing speech.
         */
        OUTGOING,
        /**
         * Indicates connecting in order to send.
         */
        CONNECTING_TO_SEND
    }

    /**
     * Evaluates the current state and reports it.
     */
    final override fun invoke() {
        // Priority order: talking with an active contact, then connecting outgoing, then
        // connecting. With no client or no match, NONE is reported. onStateChanged runs on every
        // call, even if unchanged.
        var state: IndicatorState = IndicatorState.NONE
        val client = AppState.getClient()
        if (client == null) {
            onStateChanged(state)
            return
        }
        val manager = client.messageManager
        if (manager.isReceiving() && manager.incomingContact != null) {
            state = IndicatorState.INCOMING
        } else if (manager.isSending() && manager.outgoingContact != null) {
            state = IndicatorState.OUTGOING
        } else if (manager.isConnecting && manager.outgoingContact != null) {
            state = IndicatorState.CONNECTING_TO_SEND
        }
        onStateChanged(state)
    }


    /**
     * Reports the current indicator state.
     */
    abstract fun onStateChanged(state: IndicatorState)
}
