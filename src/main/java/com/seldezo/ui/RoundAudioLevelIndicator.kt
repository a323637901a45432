/*
 * Custom view that pictures audio activity as rings around its center: a base ring sized by a
 * decaying peak level, and fading wave rings that grow outward. start() schedules run() every 20
 * ms on the view's own message queue. Each tick reads the incoming decoder position or outgoing
 * progress from the client's group manager, updates the level and peak, spawns and ages waves, and
 * invalidates. onDraw renders only while running. onSizeChanged sets the center and the radius
 * range that scaleLevel maps levels into.
 */
package com.seldezo.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.core2.AppState
import kotlin.math.ln
import kotlin.math.min

class RoundAudioLevelIndicator : View, Runnable {

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context) : this(context, null, 0)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Because nothing is drawn once stopped, the invalidate in stop() clears the rings.
        if(!running) return

        var radius: Float
            radius = scaleLevel(lastLevel)
            canvas.drawCircle(centerX, centerY, radius, baseRingPaint.value)

        for (wave in waves) {

                radius = scaleLevel(wave.level)

            // The wave alpha is the trace paint's alpha scaled by strength, so a strength of 0.5
            // gives 51 × 0.5 = 25.
            wavePaint.value.alpha = (traceRingPaint.value.alpha * wave.strength).toInt()

            canvas.drawCircle(centerX, centerY, radius, wavePaint.value)
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)

        this.centerX = (width / 2).toFloat()
        this.centerY = (height / 2).toFloat()

        // For a 200×100 view, the center is (100, 50), maxRadius is 46 and minRadius is 4 + 23 =
        // 27. The 4 px inset equals half the 8 px stroke, so the outer ring stays inside the view.
        this.maxRadius = min(centerX, centerY) - 4
        this.minRadius = 4f + maxRadius/2
    }

    override fun run() {
        // Without a client, the tick is rescheduled without changing any levels or redrawing.
        val client = AppState.getClient() ?: run {
            // Keep ticking until the client is available again.
            removeCallbacks(this)
            postDelayed(this, 20)
            return
        }
        val outgoing = client.groupManager.currentOutgoing()
        val incoming = client.groupManager.currentIncoming()

        // Incoming audio takes priority over outgoing. With neither, the level decays 5% per tick,
        // for example 100, 95, 90.25.
        if (incoming != null) {
            this.level = incoming.decoderPosition.toFloat()
        } else if (outgoing != null) {
            this.level = outgoing.progress.toFloat()
        } else {
            this.level *= 0.95f
        }

        // While the level rises, the peak follows it and levelDelta keeps the size of the last
        // step.
        if (this.level > this.lastLevel) {
            this.levelDelta = this.level - this.lastLevel
            this.lastLevel = this.level
        } else {
            // On the first tick that does not rise, one wave starts at the peak and moves at the
            // last rise's speed. Setting levelDelta to -1 stops more waves until the level rises
            // again.
            if (this.levelDelta > 0) {
                waves.add(
                    WaveTrace(
                        levelDelta,
                        lastLevel
                    )
                )

                this.levelDelta = -1f
            }



            // While the level is not rising, the peak shrinks 5% per tick, which shrinks the base
            // ring.
            this.lastLevel *= 0.95f
        }

        // Strength falls below 0.1 after 45 ticks (0.95^45 ≈ 0.099), so a wave lasts about 0.9 s
        // unless its level first passes 200.
        for (wave in waves) {
            wave.level += wave.speed
            wave.strength *= 0.95f
        }

        // Removal goes through the iterator, because removing from the set inside a for-each loop
        // would throw ConcurrentModificationException.
        val iterator = waves.iterator()
        while (iterator.hasNext()) {
            val wave = iterator.next()
            if (wave.level > 200 || wave.strength < 0.1) {
                iterator.remove()
            }
        }

        this.invalidate()
        // Removing before posting keeps at most one pending tick, even if run() is also triggered
        // elsewhere.
        removeCallbacks(this)
        postDelayed(this, 20)
    }

    fun start() {
        // The guard keeps repeated start() calls from resetting levels or scheduling twice.
        if (running) return
        running = true
        level = 0f
        lastLevel = 0f
        removeCallbacks(this)
        postDelayed(this, 20)
    }

    fun stop() {
        if (!running) return
        running = false
        removeCallbacks(this)
        invalidate()
    }

    /**
     * For example, 0 maps to minRadius, 100 to maxRadius, and 9 to about halfway, since ln 10 / ln
     * 101 ≈ 0.5. Wave levels above 100 go past maxRadius: 200 gives ln 201 / ln 101 ≈ 1.15 of the
     * range.
     */
    private fun scaleLevel(value: Float): Float {
        // Map levels from 0-100 to radius minRadius-maxRadius.

        // radius = min radius + (change in radius) * (level in %) / 100
        // change in radius = maxRadius - minRadius
        // level in % = log(1+value)*100/log(101)

        return minRadius + (maxRadius - minRadius) * (100*ln(1 + value)/ln(101f)/100f)
    }

    private var maxRadius: Float = 0f
    private var minRadius: Float = 0f
    private var centerX: Float = 0f
    private var centerY: Float = 0f
    private var running = false
    private var level: Float = 0f
    private var lastLevel: Float = 0f
    private var levelDelta: Float = 0f
    private val waves = HashSet<WaveTrace>()

    /**
     * Only its alpha is read, to scale each wave's alpha in onDraw.
     */
    private val traceRingPaint = lazy {
        return@lazy Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // White 20%.
            this.setARGB(51, 255, 255, 255)
                style = Paint.Style.STROKE
                strokeWidth = 8f
            }
    }

    /**
     * A copy of the base paint with the same stroke, whose alpha is overwritten for every wave.
     * Lazy creation means baseRingPaint, declared below, is already set up when this is first
     * read.
     */
    private val wavePaint = lazy { return@lazy Paint(baseRingPaint.value) }
    private val baseRingPaint = lazy {
        return@lazy Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // White 40%.
            this.setARGB(102, 255, 255, 255)
            style = Paint.Style.STROKE
            strokeWidth = 8f
        }
    }

    /**
     * speed is the level rise that produced the wave, level starts at the peak, and strength
     * starts at 1 and decays each tick.
     */
    private data class WaveTrace(
        var speed: Float,
        var level: Float,
        var strength: Float = 1f)
}
