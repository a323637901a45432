/*
 * Click listener that passes its DetailsScreen, option name and analytics event to
 * DetailsScreen.handleOptionClick on each tap, ignoring which view was clicked.
 */
package com.seldezo.ui;

import android.view.View;

import app.analytics.core.DefaultAnalyticsEvent;

public final class OptionClickListener implements View.OnClickListener {
    public final DetailsScreen owner;
    public final String name;
    public final DefaultAnalyticsEvent type;

    public OptionClickListener(DetailsScreen owner, String name, DefaultAnalyticsEvent type) {
        this.owner = owner;
        this.name = name;
        this.type = type;
    }

    @Override
    public final void onClick(View view) {
        DetailsScreen.handleOptionClick(owner, name, type);
    }
}
