package com.seldezo.ui;

import android.view.MotionEvent;
import android.view.View;

import app.controls.ButtonType;
import app.core2.AppState;
import emergency.EmergencyManager;

/**
 * Touch handler for the on-screen emergency button. A press starts a hold, and a release stops it.
 * A cancel, an outside touch or a drag off the view aborts it.
 */
public final class TouchTalkListener implements View.OnTouchListener {
    public final DetailsScreen controller;
    public final MainActivity activity;

    public TouchTalkListener(DetailsScreen controller, MainActivity activity) {
        this.controller = controller;
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        DetailsScreen controller = this.controller;
        MainActivity activity = this.activity;
        EmergencyManager emergencyService = controller.presenter.getEmergencyManager();

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                emergencyService.handleButton(ButtonType.SCREEN, new MainActivityInitializer(activity));
                break;
            case MotionEvent.ACTION_UP:
                // The toast appears only when the release cancels no pending press.
                if (!emergencyService.isActive())
                    activity.showToastText(AppState.getLanguageManager().getString("emergency_button_click_toast"));
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // isActive cancels a pending press; its result is not needed here.
                emergencyService.isActive();
                break;
            // Inside means 0 <= x < width. On a 100 px wide view, x = 100 or x = -1 cancels.
            case MotionEvent.ACTION_MOVE:
                // Check if we went out of the view's bounds.
                boolean cancel = motionEvent.getX() < 0 || motionEvent.getY() < 0 ||
                        motionEvent.getX() >= view.getWidth() ||
                        motionEvent.getY() >= view.getHeight();
                // Cancel once the pointer leaves the view.
                if (cancel)
                    emergencyService.isActive();
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
