/*
 * Forwards each touch on its view to Dispatcher.handleTouch with the stored dispatcher; the result
 * tells Android whether the event was consumed.
 */
package com.seldezo.ui;

import android.view.MotionEvent;
import android.view.View;

public final class ForwardingTouchListener implements View.OnTouchListener {
    public final Dispatcher controller;

    public ForwardingTouchListener(Dispatcher touchPopupController) {
        this.controller = touchPopupController;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return Dispatcher.handleTouch(this.controller, motionEvent);
    }
}
