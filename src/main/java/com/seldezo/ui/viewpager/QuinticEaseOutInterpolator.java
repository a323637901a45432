/*
 * Ease-out curve f(t) = (t - 1)^5 + 1. It gives f(0) = 0 and f(1) = 1. At t = 0.5 it gives
 * -0.03125 + 1 = 0.96875, so the motion starts fast and slows near the end.
 */
package com.seldezo.ui.viewpager;

import android.view.animation.Interpolator;

public final class QuinticEaseOutInterpolator implements Interpolator {
  public static final QuinticEaseOutInterpolator INSTANCE = new QuinticEaseOutInterpolator();

  private QuinticEaseOutInterpolator() {
  }

  public final float getInterpolation(float input) {
    --input;
    return input * input * input * input * input + 1.0F;
  }
}
