/*
 * Saves the VOX activation time chosen in a spinner to the shared config, in milliseconds.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

import app.settings2.ConfigAccess;

final class VoxActivationTimeListener implements AdapterView.OnItemSelectedListener {
    final ConfigAccess configAccess;

    VoxActivationTimeListener(ConfigAccess configAccess) {
        this.configAccess = configAccess;
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Stores position times 100: position 5 stores 500, matching the spinner's 100 ms steps.
        this.configAccess.putInt("voxActivationTime", position * 100);
    }
}
