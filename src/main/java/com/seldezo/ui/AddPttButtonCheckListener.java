/*
 * Passes each change of a switch's checked state to AddPttButtonActivity.onSwitchChanged for the
 * bound activity.
 */
package com.seldezo.ui;

import android.widget.CompoundButton;

public final class AddPttButtonCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final AddPttButtonActivity activity;

    public AddPttButtonCheckListener(AddPttButtonActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The CompoundButton is not passed on, so the activity sees only the new state.
        AddPttButtonActivity.onSwitchChanged(activity, isChecked);
    }
}
