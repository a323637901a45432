/*
 * Forwards every touch event, with the touched view, to TrackingButton.handleTouch for the stored
 * button. It always returns true, so Android treats the event as consumed and the view's own
 * onTouchEvent is not called.
 */
package com.seldezo.ui.shareddevicesplugin;

import android.view.MotionEvent;
import android.view.View;

public final class TrackingButtonTouchListener implements View.OnTouchListener {
  public final TrackingButton trackingButton;

  public TrackingButtonTouchListener(TrackingButton trackingButton) {
    this.trackingButton = trackingButton;
  }

  public final boolean onTouch(View view, MotionEvent event) {
    TrackingButton.handleTouch(this.trackingButton, view, event);
    return true;
  }
}
