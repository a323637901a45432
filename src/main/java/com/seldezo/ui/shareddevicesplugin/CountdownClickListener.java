/*
 * Forwards a click on any view to ShiftCountdownActivity.cancelCountdown for the activity given at
 * construction; the clicked view is not used.
 */
package com.seldezo.ui.shareddevicesplugin;

import android.view.View;

public final class CountdownClickListener implements View.OnClickListener {
  public final ShiftCountdownActivity activity;

  public CountdownClickListener(ShiftCountdownActivity activity) {
    this.activity = activity;
  }

  public final void onClick(View view) {
    ShiftCountdownActivity.cancelCountdown(this.activity);
  }
}
