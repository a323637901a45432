/*
 * Radio-group listener that forwards the newly checked button id to
 * PttButtonConfigureActivity.setHeadsetType for its activity.
 */
package com.seldezo.ui;

import android.widget.RadioGroup;

public final class PttRadioGroupListener implements RadioGroup.OnCheckedChangeListener {
    public final PttButtonConfigureActivity activity;

    public PttRadioGroupListener(PttButtonConfigureActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int checked) {
        PttButtonConfigureActivity.setHeadsetType(activity, checked);
    }
}
