/*
 * Saves the VOX deactivation time chosen in a spinner to the shared config, in milliseconds, under
 * the key that refreshUi reads.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

import app.settings2.ConfigAccess;

final class VoxDeactivationTimeListener implements AdapterView.OnItemSelectedListener {
    final ConfigAccess configAccess;

    VoxDeactivationTimeListener(ConfigAccess configAccess) {
        this.configAccess = configAccess;
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Stores position times 100, e.g. position 20 stores 2000, the spinner's last item.
        this.configAccess.putInt("voxDectivationTime", position * 100);
    }
}
