/*
 * Makes the D-pad centre and Enter keys on a view act as the on-screen emergency button. Key down
 * passes the press to the emergency manager, and key up shows a hint toast when no emergency is
 * active. Other keys are ignored.
 */
package com.seldezo.ui;

import android.view.KeyEvent;
import android.view.View;

import app.controls.ButtonType;

import app.core2.AppState;

import emergency.EmergencyManager;

import java.util.Objects;

public final class EmergencyKeyListener implements View.OnKeyListener {
    public final DetailsScreen controller;
    public final MainActivity mainActivity;

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // The two fields are used through their base types; requireNonNull makes a missing
        // controller fail before any key code is checked.
        ActivityPanel controller = this.controller;
        SeldezoActivityBase activity = this.mainActivity;
        Objects.requireNonNull(controller);
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            EmergencyManager emergency = controller.presenter.getEmergencyManager();
            int action = event.getAction();
            if (action == KeyEvent.ACTION_DOWN) {
                // Each key-down event builds a new MainActivityInitializer for the main activity
                // and passes it with the SCREEN button type.
                emergency.handleButton(ButtonType.SCREEN, new MainActivityInitializer(this.mainActivity));
            } else if (action == KeyEvent.ACTION_UP && !emergency.isActive()) {
                activity.showToastText(AppState.getLanguageManager().getString("emergency_button_click_toast"));
            }
        }
        // Returning false leaves every event unconsumed, so the view's own key handling still
        // runs.
        return false;
    }

    public EmergencyKeyListener(DetailsScreen controller, MainActivity mainActivity) {
        this.controller = controller;
        this.mainActivity = mainActivity;
    }
}
