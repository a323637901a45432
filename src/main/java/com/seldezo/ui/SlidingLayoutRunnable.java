/*
 * Holds a show-or-hide request for a sliding layout until it runs, then passes the stored
 * visibility, the animation flag and the follow-up runnable to animateShow.
 */
package com.seldezo.ui;

public final class SlidingLayoutRunnable implements Runnable {

    public final SlidingLinearLayout layout;

    public final Runnable runnable;
    public final boolean visible;

    public final boolean animated;

    @Override
    public final void run() {
        this.layout.animateShow(this.visible, this.animated, this.runnable);
    }

    public SlidingLayoutRunnable(SlidingLinearLayout slidingLinearLayout, boolean visible, boolean animated, Runnable runnable) {
        this.layout = slidingLinearLayout;
        this.visible = visible;
        this.animated = animated;
        this.runnable = runnable;
    }
}
