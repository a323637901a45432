/*
 * Simulates a Ptt1 key release when a Headset2 or Headset3 button stays pressed too long.
 * onHeadsetDown schedules a delayed job on the SyncController for timeoutMs. onHeadsetUp and reset
 * hand that job id back to scheduler.isComplete and clear the pending headset. onComplete counts
 * 10000 ms steps in pressCount; after the max message time setting changes, it recomputes the
 * limit and either reschedules or gives up. onProgress posts the release to the UI thread.
 */
package app.button

import app.core2.AppState
import app.buttons.ButtonKind
import app.buttons.ButtonOrigin
import app.buttons.ButtonState
import app.buttons.KeyEventListener
import app.chat.ContactBase
import app.settings2.Action
import app.settings2.SettingEntry
import app.ui.Logger
import app.ui.SyncController

class HeadsetFailSafe(private val maxMessageTimeSec: SettingEntry<Int>, private val scheduler: SyncController, private val keyProcessor: KeyEventListener, private val logger: Logger?
) :  SyncController.ProgressListener,
    HeadsetHookListener {
    private var pendingHeadset: ContactBase? = null
    private var timeoutId: Long? = null
    private var timeoutFired = false
    private var timeoutMs: Long
    private var pressCount = 0

    init {
        this.timeoutMs = computeTimeoutMs()

        // Only sets a flag under the instance lock, and the next onComplete or onHeadsetDown
        // recomputes the limit. The label on this makes the lock the same monitor those methods
        // use rather than the anonymous Action.
        maxMessageTimeSec.addListener(object: Action {
            override fun run() {
                synchronized(this@HeadsetFailSafe) {
                    timeoutFired = true
                }
            }
        })
    }

    override fun onProgress(progressMs: Long) {
        logger?.warn("(MEDIA KEY) Button press duration exceeded max, simulating key up")
        this.timeoutId = null
        this.pressCount = 0
        // Copied to a local first, so the posted lambda still sees the headset after the field is
        // cleared below.
        val pendingHeadset = this.pendingHeadset ?: return
        AppState.getUiRunner().post {
            keyProcessor.consumeKey(PressInfo(pendingHeadset, ButtonState.RELEASED, ButtonKind.Ptt1), null)
        }
        this.pendingHeadset = null
    }

    override fun onComplete(jobId: Long) {
        pressCount++

        // manage timer
        synchronized(this) {
            if (timeoutFired) {
                timeoutFired = false
                timeoutMs = computeTimeoutMs()
                // Each onComplete counts as 10000 ms, matching the step passed to scheduleDelayed;
                // e.g. a limit raised to 302000 ms after 3 steps reschedules for 272000 ms.
                val currentMs = pressCount * 10000L
                if (currentMs > timeoutMs) {
                    // give up
                    scheduler.isComplete(jobId)
                    onProgress(jobId)
                } else {
                    scheduler.isComplete(jobId)
                    val scheduledTimeout = timeoutMs - currentMs
                    timeoutId = scheduler.scheduleDelayed(scheduledTimeout, 10000, this, "headset auto kill")
                }

            }
        }
    }

    override fun onHeadsetDown(headset: ContactBase) {
        synchronized(this) {
            if (timeoutFired) {
                timeoutMs = computeTimeoutMs()
                timeoutFired = false
            }
        }
        this.pressCount = 0

        val needsTimer = headset.type == ButtonOrigin.Headset2 || headset.type == ButtonOrigin.Headset3
        if (needsTimer) {
            pendingHeadset = headset
            logger?.warn("(MEDIA KEY) Starting fail safe timer for headset. Key up will be simulated after $timeoutMs ms")
            this.timeoutId = scheduler.scheduleDelayed(
                timeoutMs,
                10000,
                this,
                "headset auto kill"
            )
        }

    }

    override fun onHeadsetUp(headset: ContactBase) {
        this.pressCount = 0
        pendingHeadset = null
        val idCopy = this.timeoutId

        if (idCopy != null) {
            logger?.warn("(MEDIA KEY) Got key release, cancelling fail safe timer")
            scheduler.isComplete(idCopy)
        }

        this.timeoutId = null
    }

    override fun reset() {
        val idCopy = this.timeoutId

        if (idCopy != null) {
            logger?.warn("(MEDIA KEY) Reset fail safe timer")
            scheduler.isComplete(idCopy)
        }

        this.timeoutId = null
        this.pressCount = 0
        this.pendingHeadset = null
    }

    private fun computeTimeoutMs(): Long {
        // E.g. a setting of 60 s gives max(120, 60) = 120, so 122000 ms; a setting of 300 s gives
        // 302000 ms.
        val timeoutSec = Math.max(120, maxMessageTimeSec.value)
        // at least 120 s, plus 2 s of slack
        return timeoutSec * 1000L + 2000
    }
}
