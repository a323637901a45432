/*
 * Maps the indicator's four states to fixed LED intents: idle turns green off, incoming turns red
 * off, outgoing turns green on and blink turns red on. Each intent is built once per instance, and
 * the same object is returned on every call.
 */
package com.seldezo.ui

import android.content.Context
import android.content.Intent

class LedIntentProvider(context: Context) : LedStatusIndicator(context) {

    private val greenOnIntent = Intent("com.dfl.greenled.on")
    private val greenOffIntent = Intent("com.dfl.greenled.off")
    private val redOnIntent = Intent("com.dfl.redled.on")
    private val redOffIntent = Intent("com.dfl.redled.off")

    override fun getIdleIntent(): Intent = greenOffIntent

    override fun getIncomingIntent(): Intent = redOffIntent

    override fun getOutgoingIntent(): Intent = greenOnIntent

    override fun getBlinkIntent(): Intent = redOnIntent
}
