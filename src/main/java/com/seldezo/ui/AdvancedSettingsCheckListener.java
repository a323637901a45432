/*
 * Passes the new checked state of a switch to AdvancedSettingsActivity.updatePresetupEnabled, so
 * the bound activity's presetup setting follows the switch.
 */
package com.seldezo.ui;

import android.widget.CompoundButton;

public final class AdvancedSettingsCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final AdvancedSettingsActivity activity;

    public AdvancedSettingsCheckListener(AdvancedSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        AdvancedSettingsActivity.updatePresetupEnabled(activity, isChecked);
    }
}
