/*
 * Draws a wrapped drawable rotated about its centre, animating the angle in fixed steps by
 * scheduling itself as the Runnable for each frame. The constructors and configure split the
 * duration into frameCount frames and call reset to set the step and starting angle. Frames
 * advance once start sets running and a draw triggers the first step. Each step adds angleStep and
 * reschedules; a repeating animation wraps back near the start, while a one-shot stops at endAngle
 * and calls the listener's onBack. An optional background drawable is drawn unrotated beneath, and
 * size, opacity and state queries are forwarded to the wrapped drawable.
 */
package com.seldezo.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;

public final class RotatingDrawable extends AnimationDrawable implements Runnable {
    /**
     * Current rotation in degrees, applied at draw time.
     */
    private float angle;
    /**
     * Degrees added per frame: (endAngle - startAngle) / frameCount.
     */
    private float angleStep;
    private boolean running;
    private Drawable backgroundDrawable;
    private BackNavigable listener;
    private float startAngle;
    private float endAngle;
    /**
     * Loops instead of stopping at endAngle; only the single-drawable constructor sets it.
     */
    private boolean repeat;
    private boolean mutated;
    private int frameCount;
    /**
     * Counts frames taken in one-shot mode and ends the animation at frameCount.
     */
    private int iterations;
    /**
     * Set by the first draw while running. After that, start steps immediately rather than waiting
     * for a draw.
     */
    private boolean startPending;
    /**
     * Milliseconds between frames; zero disables stepping.
     */
    private long frameDuration;
    /**
     * Alpha applied to the wrapped drawable only during draw.
     */
    private int alpha = 255;
    private Drawable drawable;

    public RotatingDrawable(Drawable drawable, float startAngle, float endAngle, int frameCount, long animationDuration, BackNavigable listener) {
        this.drawable = drawable;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.frameCount = frameCount;
        // Integer division, so 1000 ms over 30 frames gives 33 ms per frame. A frameCount of 0 or
        // less gives 0 and disables animation.
        this.frameDuration = (frameCount > 0) ? (animationDuration / frameCount) : 0L;
        this.listener = listener;
        reset();
    }

    private void reset()
    {
        iterations = 0;
        // With nothing to animate, the angle goes straight to endAngle so the final pose is shown.
        if ((drawable == null) || (frameDuration <= 0) || (frameCount <= 0))
        {
            angle = endAngle;
            return;
        }
        angleStep = (frameCount > 0) ? ((endAngle - startAngle) / frameCount) : 0;
        // A repeating animation starts one step early because step adds angleStep before the first
        // frame. The default 360 degrees over 40 frames gives angleStep 9, a start of -9 and a
        // first frame at 0.
        angle = repeat ? (startAngle - angleStep) : startAngle;
        drawable.setFilterBitmap(true);
        if (drawable instanceof BitmapDrawable)
			((BitmapDrawable)drawable).setAntiAlias(true);
    }

    private void step()
    {
        // Cancels any pending frame first so repeated calls do not stack callbacks.
        unscheduleSelf(this);
        // Advances while a repeating animation is below endAngle minus a small tolerance, or while
        // a one-shot has taken fewer than frameCount steps. For example, 0 to 90 in 3 frames goes
        // 30, 60, 90 and then finishes.
        if ((frameDuration > 0) && ((repeat && (angle < (endAngle - 0.01F))) || (!repeat && (iterations < frameCount))))
        {
            angle += angleStep;
            if (!repeat)
                iterations++;
            scheduleSelf(this, SystemClock.uptimeMillis() + frameDuration);
        }
        else if (repeat)
        {
            // Wraps to the first frame after startAngle, skipping startAngle itself. For a full
            // turn, 351 steps to 360 and then wraps to 9, since 0 and 360 are the same pose.
            angle = startAngle + angleStep;
            scheduleSelf(this, SystemClock.uptimeMillis() + frameDuration);
        }
        else
        {
            angle = endAngle;
            // Finishing clears running and notifies the listener, as stop does.
            running = false;
            if (listener != null)
                listener.onBack();
        }
    }

    /**
     * Stops the animation and drops both drawables, invalidating so the next draw paints nothing.
     */
    public final void release() {
        stop();
        if (backgroundDrawable != null)
        {
            backgroundDrawable = null;
            invalidateSelf();
        }
        if (drawable != null)
        {
            drawable = null;
            invalidateSelf();
            if (drawable == null) {
                unscheduleSelf(this);
            } else {
                start();
            }
        }
    }

    public final void configure(float startAngle, float endAngle, int frameCount, long animationDuration) {
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.frameCount = frameCount;
        // Uses the same frame split as the constructors, and reset then recomputes the step and
        // start angle. running is left as it was.
        this.frameDuration = (frameCount > 0L) ? (animationDuration / (long)frameCount) : 0L;
        reset();
    }

    @Override
    public final void draw(Canvas canvas) {
        if (canvas != null)
        {
            Drawable d = drawable;
            Drawable bgd = backgroundDrawable;
            if ((d != null) || (bgd != null))
            {
                // The first draw while running starts stepping. startPending stays true
                // afterwards, so later draws do not step again.
                if (running && !startPending)
                {
                    startPending = true;
                    step();
                }
                Rect b = getBounds();
                if (b != null)
                {
                    int w = b.width() + 0 + 0;
                    int h = b.height() + 0 + 0;
                    // Zero-sized bounds skip all painting.
                    if ((w > 0) && (h > 0))
                    {
                        int count = canvas.save();
                        // Errors from the background drawable are swallowed so the rotated
                        // drawable still draws.
                        try
                        {
                            if (bgd != null)
                                bgd.draw(canvas);
                        }
                        catch (Throwable e)
                        {
                        }
                        // The d != this check prevents this drawable from drawing itself
                        // recursively.
                        if ((d != null) && (d != this))
                        {
                            b = d.getBounds();
                            if (b != null)
                            {
                                int dw = b.width();
                                int dh = b.height();
                                // Centres the wrapped drawable's bounds within this drawable's
                                // bounds, then rotates about its centre. With 100x100 bounds and a
                                // 40x40 child, the canvas moves by 30,30 and pivots at the child's
                                // left + 20, top + 20.
                                canvas.translate(0 + ((w - dw) / 2), 0 + ((h - dh) / 2));
                                canvas.rotate(angle, b.left + (dw * 0.5f), b.top + (dh * 0.5f));
                                // Alpha is set only for this draw and reset to 255 afterwards, so
                                // the wrapped drawable is left at full opacity.
                                d.setAlpha(alpha);
                                d.draw(canvas);
                                d.setAlpha(255);
                            }
                        }
                        canvas.restoreToCount(count);
                    }
                }
            }
        }
    }

    @Override
    public final Drawable.ConstantState getConstantState() {
        // No constant state is offered, so the drawable cannot be recreated through newDrawable.
        return null;
    }

    @Override
    public final int getIntrinsicHeight() {
        Drawable d = drawable;
        return (d != null) ? d.getIntrinsicHeight() : 0;
    }

    @Override
    public final int getIntrinsicWidth() {
        Drawable d = drawable;
        return (d != null) ? d.getIntrinsicWidth() : 0;
    }

    @Override
    public final int getOpacity() {
        Drawable d = drawable;
        return (d != null) ? d.getOpacity() : 0;
    }

    @Override
    public final boolean getPadding(Rect padding) {
        Drawable d = drawable;
        return (d != null) ? d.getPadding(padding) : false;
    }

    @Override
    public final void inflate(Resources resources, XmlPullParser parser, AttributeSet attrs) {
    }

    @Override
    public final void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public final boolean isRunning() {
        return running;
    }

    @Override
    public final boolean isStateful() {
        Drawable d = drawable;
        return (d != null) ? d.isStateful() : false;
    }

    @Override
    public final Drawable mutate() {
        Drawable d = drawable;
        // Mutates the wrapped drawable once, and only when the superclass mutate returns this
        // instance.
        if ((d != null) && !mutated && (super.mutate() == this))
        {
            d.mutate();
            mutated = true;
        }
        return this;
    }

    @Override
    protected final void onBoundsChange(Rect bounds) {
        // Only the background follows this drawable's bounds. The wrapped drawable keeps its own
        // bounds, which draw centres.
        Drawable bgd = backgroundDrawable;
        if (bgd != null)
            bgd.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    public final void run() {
        // Each scheduled frame redraws and schedules the next. Once the drawable has been
        // released, the callback stops the animation instead.
        if (drawable != null) {
            invalidateSelf();
            step();
        } else {
            stop();
        }
    }

    @Override
    public final void scheduleDrawable(Drawable who, Runnable what, long when) {
        // Any child schedule request reschedules this drawable's own frame callback at that time,
        // ignoring the child's runnable.
        scheduleSelf(this, when);
    }

    @Override
    public final void setAlpha(int alpha) {
        // Stored rather than passed on; draw applies it to the wrapped drawable each frame.
        this.alpha = alpha;
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        Drawable d = drawable;
        if (d != null)
			d.setColorFilter(colorFilter);
    }

    @Override
    public final boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (visible)
        {
            // Becoming visible, or a restart request, steps once while running. Hiding cancels
            // the pending frame.
            if (running && (changed || restart))
                step();
        }
        else
        {
            unscheduleSelf(this);
        }
        return changed;
    }

    @Override
    public final void start() {
        if (!running)
        {
            running = true;
            // start steps at once only if a draw has already happened; otherwise the next draw
            // starts stepping.
            if (startPending)
            {
                step();
            }
        }
    }

    @Override
    public final void stop() {
        // Notifies the listener whenever one is set, even if the animation was not running.
        running = false;
        if (listener != null)
            listener.onBack();
        unscheduleSelf(this);
    }

    @Override
    public final void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(this);
    }

    /**
     * Same as the listener constructor but without a listener, so finishing notifies nobody.
     */
    public RotatingDrawable(Drawable drawable, float startAngle, float endAngle, int frameCount, long animationDuration) {
        this.drawable = drawable;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.frameCount = frameCount;
        this.frameDuration = (frameCount > 0) ? (animationDuration / frameCount) : 0;
        reset();
    }

    /**
     * Endless spinner: a full turn in 40 frames of 50 ms, which is two seconds per turn,
     * repeating.
     */
    public RotatingDrawable(Drawable drawable) {
        this.drawable = drawable;
        this.startAngle = 0F;
        this.endAngle = 360F;
        this.frameCount = 40;
        this.frameDuration = 2000L / 40;
        this.repeat = true;
        reset();
    }
}
