package com.seldezo.ui;

import android.view.MotionEvent;
import android.view.View;

public final class ForwardingTouchListener implements View.OnTouchListener {
    public final TouchPopupController controller;

    public ForwardingTouchListener(TouchPopupController touchPopupController) {
        this.controller = touchPopupController;
    }

    /**
     * Every touch goes to the controller, whose result decides whether the event counts as
     * consumed.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return TouchPopupController.handleTouch(this.controller, motionEvent);
    }
}
