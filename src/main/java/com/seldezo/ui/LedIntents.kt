/*
 * Supplies LED broadcast intents for each indicator state: idle and incoming each get their own
 * led.off intent, outgoing the green led.on intent and blink the red one.
 */
package com.seldezo.ui

import android.content.Context
import android.content.Intent

class LedIntents
    : LedStatusIndicator {

    // Built on first access, after which the same Intent is returned on every call.
    private val greenLedIntent: Intent by lazy { LedOnGreenIntentFactory.get() }

    private val ledOffIntent: Intent = Intent("com.seldezo.intent.led.off")

    private val redLedIntent: Intent by lazy { LedOnRedIntentFactory.get() }

    private val ledOffIntentAlt: Intent = Intent("com.seldezo.intent.led.off")

    @Override
    public override fun getIdleIntent(): Intent {
        return this.ledOffIntent
    }

    @Override
    public override fun getIncomingIntent(): Intent {
        return this.ledOffIntentAlt
    }

    @Override
    public override fun getOutgoingIntent(): Intent {
        return this.greenLedIntent
    }

    @Override
    public override fun getBlinkIntent(): Intent {
        return this.redLedIntent
    }

    constructor(context: Context) : super(context) {
    }

}
