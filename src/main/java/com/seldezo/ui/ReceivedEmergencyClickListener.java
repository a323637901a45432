/*
 * Clicking a received emergency view shows the contact's saved place through the UI manager's
 * showPlaceLocation. It uses the activity held by the adapter's panel.
 */
package com.seldezo.ui;

import android.view.View;

import app.contacts.model.Contact;
import app.core2.AppState;
import app.ui.AppGlobals;
import app.history2.SavedPlace;
import app.settings2.ConfigAccess;

public final class ReceivedEmergencyClickListener implements View.OnClickListener {
    public final DetailsScreen.EmergencyPagerAdapter owner;
    public final ReceivedEmergencyView view;

    @Override
    public final void onClick(View clicked) {
        DetailsScreen.EmergencyPagerAdapter adapter = this.owner;
        ReceivedEmergencyView emergencyView = this.view;
        MainActivity activity = adapter.panel.activity;
        SavedPlace mapLocation = emergencyView.getLocation();
        Contact contact = emergencyView.getContact();
        // Nothing happens unless the activity, the location and the contact are all present, which
        // covers a panel that has no activity.
        if (!(activity == null || mapLocation == null || contact == null)) {
            ConfigAccess config = AppState.getConfig();
            AppGlobals.getUiManager().showPlaceLocation(activity, contact, mapLocation);
        }
    }

    public ReceivedEmergencyClickListener(DetailsScreen.EmergencyPagerAdapter adapter, ReceivedEmergencyView view) {
        this.owner = adapter;
        this.view = view;
    }
}
