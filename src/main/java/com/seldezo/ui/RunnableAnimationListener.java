/*
 * Animation listener that runs its stored action each time an animation ends. Start and repeat
 * events do nothing.
 */
package com.seldezo.ui;

import android.view.animation.Animation;

final class RunnableAnimationListener implements Animation.AnimationListener {
    final Runnable action;

    @Override
    public final void onAnimationStart(Animation animation) {}

    @Override
    public final void onAnimationRepeat(Animation animation) {}
    @Override
    public final void onAnimationEnd(Animation animation) {
        action.run();
    }

    RunnableAnimationListener(Runnable action) {
        this.action = action;
    }
}
