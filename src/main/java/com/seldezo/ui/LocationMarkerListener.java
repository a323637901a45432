/*
 * Calls the location activity's openMaps for any marker tap. Returning true tells the map the
 * click is handled, so its default marker behavior does not run.
 */
package com.seldezo.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public final class LocationMarkerListener implements GoogleMap.OnMarkerClickListener {

    public final LocationActivity activity;

    @Override
    public final boolean onMarkerClick(Marker marker) {
        LocationActivity.openMaps(this.activity);
        return true;
    }

    public LocationMarkerListener(LocationActivity activity) {
        this.activity = activity;
    }
}
