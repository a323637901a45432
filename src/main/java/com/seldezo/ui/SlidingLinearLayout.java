package com.seldezo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.ibnux.banten.R;

/**
 * A LinearLayout that shows and hides itself by animating its height (or its width when
 * horizontal) between 0 and its wrap-content size. When an animation ends or is cancelled, it
 * restores the size it captured from its first layout params.
 */
public class SlidingLinearLayout extends LinearLayout {
    private boolean vertical;
    private int duration;
    private boolean animateEnabled;
    /**
     * This is the thread that built the view. animateShow and setVisibility post themselves back
     * to this view's queue when called from any other thread, so the state fields are only touched
     * on this thread.
     */
    private long threadId;
    private int originalWidth;
    private int originalHeight;
    private boolean animatingIn;
    private boolean animatingOut;
    private CountDownTimer animationTimer;
    private Runnable endAction;
    private int measuredWidth;
    private int measuredHeight;
    private boolean settingVisibility;
    /**
     * The original size is captured once, by whichever of setLayoutParams or onAttachedToWindow
     * runs first. Later changes the animation makes to the params must not overwrite it.
     */
    private boolean paramsCaptured;

    public SlidingLinearLayout(Context context) {
        super(context);
        vertical = true;
        duration = 250;
        animateEnabled = true;
        readAttributes(context, null, 0);
    }

    public SlidingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        vertical = true;
        duration = 250;
        animateEnabled = true;
        readAttributes(context, attrs, 0);
    }

    public SlidingLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        vertical = true;
        duration = 250;
        animateEnabled = true;
        readAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Specifies the duration of the animation in milliseconds.
     * @param value Animation duration; negative values are treated as 0. The default value is 250 ms.
     */
    public void setDuration(int value) {
        duration = value < 0 ? 0 : value;
    }

    /**
     * Specifies the direction of the animation. Set to true to animate vertically and set to false to animate horizontally. The default value is true.
     * @param value True if the sliding panel's height should be animated, or false if the panel's width should be animated.
     */
    public void setVertical(boolean value) {
        vertical = value;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!paramsCaptured) {
            paramsCaptured = true;
            ViewGroup.LayoutParams lp = getLayoutParams();
            // With no layout params, the original size is taken as WRAP_CONTENT.
            originalWidth = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.width;
            originalHeight = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling restores the original size and runs any pending end callback, so a detached
        // panel is not left at a partial size.
        cancelAnimation();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        if (!paramsCaptured) {
            paramsCaptured = true;
            originalWidth = params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.width;
            originalHeight = params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height;
        }
    }

    /**
     * Sets the new height of the sliding panel.
     * This method is called by the animator on every tick.
     * @param value New height of the view.
     */
    public void setViewHeight(int value) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            return;
        }
        if (lp.height == value) {
            return;
        }

        lp.height = value;
        requestLayout();
    }

    /**
     * Sets the new width of the sliding panel.
     * This method is called by the animator on every tick.
     * @param value New width of the view.
     */
    public void setViewWidth(int value) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            return;
        }
        if (lp.width == value) {
            return;
        }

        lp.width = value;
        requestLayout();
    }

    private void applySize(int value) {
        if (vertical) {
            setViewHeight(value);
        } else {
            setViewWidth(value);
        }
    }

    /**
     * Stops the currently running animation and restores the original panel size.
     */
    private void cancelAnimation() {
        if (animationTimer != null) {
            animationTimer.cancel();
            animationTimer = null;
        }

        // The restored value can be MATCH_PARENT or WRAP_CONTENT rather than a pixel size.
        applySize(vertical ? originalHeight : originalWidth);
        animatingIn = false;
        animatingOut = false;

        // A callback belonging to an interrupted animation still runs, here instead of in
        // onFinish.
        Runnable a = endAction;
        if (a != null) {
            a.run();
        }
        endAction = null;
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        threadId = Thread.currentThread().getId();

        // Without attributes, the constructor defaults stay: vertical, 250 ms, animation enabled.
        if (attrs == null) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingLinearLayout, defStyleAttr, 0);
        if (a != null) {
            // Attribute 0 is the duration, attribute 1 enables animation, and attribute 2 is
            // inverted (true means horizontal).
            animateEnabled = a.getBoolean(1, true);
            vertical = !a.getBoolean(2, false);

            duration = a.getInteger(0, 250);
            if (duration < 0) {
                duration = 0;
            }

            a.recycle();
        }
    }

    public static final int DEFAULT_FLAGS = 0;

    public final void animateShow(final boolean show, boolean animate, final Runnable callback) {
        if (threadId != Thread.currentThread().getId()) {
            post(new SlidingLayoutRunnable(this, show, animate, callback));
            return;
        }

        // Without animation, any timer is stopped, the full size is restored and the visibility
        // switches at once. The callback runs before this method returns.
        if (!animate || !animateEnabled) {
            // remove existing timer
            if (animationTimer != null) {
                animationTimer.cancel();
                animationTimer = null;
            }

            animatingOut = false;
            animatingIn = false;
            applySize(vertical ? originalHeight : originalWidth);
            Runnable pending = endAction;
            endAction = null;
            if (pending != null) {
                pending.run();
            }
            setVisibilityInternal(show ? VISIBLE : GONE);

            if (callback != null) {
                callback.run();
            }

            return;
        }

        // Skip the call if the panel is already animated to the correct state
        if (animatingIn || animatingOut) {
            // A repeated call in the same direction only runs its own callback. The running
            // animation's callback still fires when that animation ends.
            if (show == animatingIn) {
                if (show) {
                    measureSize();
                }
                if (callback != null) {
                    callback.run();
                }
                return;
            }
        } else if (getVisibility() == VISIBLE == show) {
            if (show) {
                measureSize();
                applySize(vertical ? originalHeight : originalWidth);
            }
            if (callback != null) {
                callback.run();
            }
            return;
        }

        // Reversing direction first cancels the running animation, which runs the old callback and
        // snaps back to full size before measuring.
        cancelAnimation();
        measureSize();
        endAction = callback;
        // The size is set to 0 before the panel becomes visible, so no frame is drawn at full
        // size.
        if (show) {
            applySize(0);
            setVisibilityInternal(VISIBLE);
        }

        animatingIn = show;
        animatingOut = !show;
        animationTimer = new CountDownTimer(duration, 10) {

            private final DecelerateInterpolator interpolator = new DecelerateInterpolator(2.0f);

            @Override
            public void onFinish() {
                // A cancelled or replaced timer may still deliver a callback; only the current
                // timer may change state.
                if (animationTimer != this) {
                    return;
                }

                animationTimer = null;
                // After hiding, the params keep the last tick's size while the view is GONE. The
                // next show or cancel restores the original size.
                if (!show) {
                    setVisibilityInternal(GONE);
                } else {
                    applySize(vertical ? originalHeight : originalWidth);
                }
                animatingIn = false;
                animatingOut = false;
                // endAction is cleared because the callback runs directly below; a later
                // cancelAnimation would otherwise run it a second time.
                endAction = null;

                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (animationTimer != this) {
                    return;
                }

                // Example: duration 250 with 100 ms left gives time 0.6.
                // DecelerateInterpolator(2.0) gives 1 - 0.4^4 = 0.9744, so a 200 px panel is 194
                // px when showing and 5 px when hiding.
                float time = (duration - millisUntilFinished) / (float)duration;
                float f = interpolator.getInterpolation(time);
                int size = vertical ? measuredHeight : measuredWidth;
                int value = (int)(size * (animatingIn ? f : 1 - f));
                applySize(value);
            }

        };

        animationTimer.start();
    }

    /**
     * Measures the desired size of the view.
     */
    private void measureSize() {
        // The target is the natural wrap-content size, independent of the size the animation is
        // currently applying.
        UiUtils.measureWrapContent(this);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }

    /**
     * Sets the visibility of the panel to the specified state.
     * @param visible Use one of the {@link View} visibility modes: {@link View#VISIBLE}, {@link View#INVISIBLE}, or {@link View#GONE}.
     */
    @Override
    public void setVisibility(int visible) {
        if (threadId != Thread.currentThread().getId()) {
            post(new SlidingLayoutVisibilityTask(this, visible));
            return;
        }

        // Calls made through setVisibilityInternal pass through without cancelling the animation
        // they belong to.
        if (settingVisibility) {
            super.setVisibility(visible);
            return;
        }

        // Any outside visibility change stops the animation and restores the full size first.
        cancelAnimation();
        super.setVisibility(visible);
    }

    /**
     * Sets the view's visibility without cancelling the running animation.
     * @param visible Use one of the {@link View} visibility modes: {@link View#VISIBLE}, {@link View#INVISIBLE}, or {@link View#GONE}.
     */
    private void setVisibilityInternal(int visible) {
        settingVisibility = true;
        setVisibility(visible);
        settingVisibility = false;
    }
}
